package ro.evvarel.pos.ui.catalog

/** Incepe adaugarea unui produs nou. */
internal class NewProductFunction(
    private val viewModel: CatalogViewModel,
) : () -> Unit {
    /**
     * Remembered inside the FAB slot, so there is one instance per view model.
     */
    override fun invoke() {
        viewModel.produsNou()
    }
}
