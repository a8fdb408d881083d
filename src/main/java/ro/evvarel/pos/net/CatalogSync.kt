package ro.evvarel.pos.net

/**
 * Fetches the catalog from the server and caches it locally.
 *
 * A failed or empty fetch never overwrites the local cache.
 */
class CatalogSync(private val repository: CatalogRepository) {

    suspend fun sync(settings: ApiSettings): NetResult<Int> {
        val fetched = ApiClient(settings).fetchProducts()
        return when (fetched) {
            is NetResult.Failure -> fetched
            is NetResult.Success -> {
                val products = fetched.value
                // An empty result is reported as a server error so it cannot replace the cached
                // catalog with nothing.
                if (products.isEmpty()) {
                    return NetResult.Failure(
                        NetError(NetError.Kind.SERVER,
                            "Serverul nu a \u00eentors niciun produs. Verific\u0103 interogarea de catalog din configurarea serviciului."))
                }
                repository.save(products)
                // The count is the number of products just cached.
                NetResult.Success(products.size)
            }
        }
    }
}
