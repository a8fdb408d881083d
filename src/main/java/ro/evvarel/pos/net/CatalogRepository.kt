/*
 * Caches a product list as a single JSON document on disk and reads it back. save writes every
 * product plus a savedAt timestamp to a temporary file, then renames it over the cache. load
 * rebuilds Product objects and fills in defaults for optional or unreadable fields. lastSyncedAt
 * reads only the timestamp. All three work on Dispatchers.IO.
 */
package ro.evvarel.pos.net

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.fiscal.VatClass
import java.io.File

/**
 * Local catalog cache, stored as catalog.json in the app's files directory.
 */
class CatalogRepository(context: Context) {

    private val file = File(context.applicationContext.filesDir, "catalog.json")

    suspend fun save(products: List<Product>) = withContext(Dispatchers.IO) {
        val array = JSONArray()
        products.forEach { p ->
            array.put(JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("categoryId", p.categoryId)
                put("priceMinor", p.price.minor)
                // Missing stock and barcode are written as JSON null, so load can test isNull and
                // restore Kotlin null instead of a string.
                put("stock", p.stock ?: JSONObject.NULL)
                put("barcode", p.barcode ?: JSONObject.NULL)
                // The enum is stored by name, and load falls back to VatClass.A when the name no
                // longer matches any constant.
                put("vatClass", p.vatClass.name)
                put("colorSeed", p.colorSeed)
            })
        }
        val root = JSONObject().apply {
            put("savedAt", System.currentTimeMillis())
            put("products", array)
        }
        // Write to a temporary file first, then move it over the cache.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(file)
    }

    suspend fun load(): List<Product> = withContext(Dispatchers.IO) {
        // A missing cache gives an empty list. Any parse failure, such as a missing id, name or
        // priceMinor, also gives an empty list rather than a partial one.
        if (!file.isFile) return@withContext emptyList()
        runCatching {
            val root = JSONObject(file.readText())
            val array = root.getJSONArray("products")
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                Product(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    categoryId = o.optString("categoryId", "all"),
                    price = Money(o.getLong("priceMinor")),
                    stock = if (o.isNull("stock")) null else o.getInt("stock"),
                    barcode = if (o.isNull("barcode")) null else o.getString("barcode"),
                    vatClass = runCatching { VatClass.valueOf(o.getString("vatClass")) }
                        .getOrDefault(VatClass.A),
                    colorSeed = o.optInt("colorSeed", o.optString("categoryId", "all").hashCode()),
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Epoch millis of the last successful save, or null. */
    suspend fun lastSyncedAt(): Long? = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext null
        // Returns null when the file cannot be parsed or has no savedAt.
        runCatching { JSONObject(file.readText()).getLong("savedAt") }.getOrNull()
    }
}
