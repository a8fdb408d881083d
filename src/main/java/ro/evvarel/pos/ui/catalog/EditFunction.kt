/*
 * Adapts CatalogViewModel.editeaza into a (ProdusRow) -> Unit callback that forwards the chosen
 * row unchanged.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.ProdusRow

/**
 * Deschide produsul pentru editare.
 */
internal class EditFunction(
    private val viewModel: CatalogViewModel,
) : (ProdusRow) -> Unit {

    override fun invoke(row: ProdusRow) {
        viewModel.editeaza(row)
    }
}
