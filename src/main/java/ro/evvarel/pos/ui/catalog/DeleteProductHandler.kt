/*
 * Wraps CatalogViewModel.sterge as a (ProdusRow) -> Unit callback, forwarding each row unchanged.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.ProdusRow

/** Sterge produsul. */
internal class DeleteProductHandler(
    private val viewModel: CatalogViewModel,
) : (ProdusRow) -> Unit {
    override fun invoke(row: ProdusRow) { viewModel.sterge(row) }
}
