package ro.evvarel.pos.ui.catalog

/** Filtreaza lista de produse dupa categorie. */
internal class CategoryFilterFunction(
    private val viewModel: CatalogViewModel,
) : (Long?) -> Unit {
    /**
     * A null id is passed through as is and not replaced with a default.
     */
    override fun invoke(categoryId: Long?) {
        viewModel.filtreazaCategoria(categoryId)
    }
}
