package ro.evvarel.pos.ui.catalog

/** Inchide produsul deschis pentru editare. */
internal class CloseProductHandler(
    private val viewModel: CatalogViewModel,
) : () -> Unit {
    /**
     * Kept with remember(vm) in ProductsRoute, so the close callback keeps one identity across
     * recompositions.
     */
    override fun invoke() { viewModel.inchideProdusul() }
}
