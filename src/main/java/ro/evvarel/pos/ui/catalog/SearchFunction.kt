package ro.evvarel.pos.ui.catalog

/** Callback pentru textul de cautare. */
internal class SearchFunction(
    private val viewModel: CatalogViewModel,
) : (String) -> Unit {
    /**
     * Forwards the text as given, with no trimming, including an empty string.
     */
    override fun invoke(text: String) {
        viewModel.cauta(text)
    }
}
