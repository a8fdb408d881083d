/*
 * Exposes CatalogViewModel.salveaza as a (ProdusRow) -> Unit callback that forwards the row
 * unchanged.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.ProdusRow

/** Salveaza produsul. */
internal class SaveProductHandler(
    private val viewModel: CatalogViewModel,
) : (ProdusRow) -> Unit {
    override fun invoke(row: ProdusRow) { viewModel.salveaza(row) }
}
