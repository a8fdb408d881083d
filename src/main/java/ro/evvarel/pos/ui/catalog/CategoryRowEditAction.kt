/*
 * Wraps the edit callback for one tree node as a no-argument action that passes the node's row to
 * onEdit when invoked.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.NodCategorie

/** Deschide editarea categoriei din rand. */
private class CategoryRowEditAction(
    private val onEdit: (CategorieRow) -> Unit,
    private val nod: NodCategorie,
) : () -> Unit {

    override fun invoke() {
        onEdit(nod.rand)
    }
}
