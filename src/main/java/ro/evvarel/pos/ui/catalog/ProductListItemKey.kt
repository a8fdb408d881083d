/*
 * Turns a per-product key function into an index-based key over the held list.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.ProdusRow

private class ProductListItemKey(
    private val key: (ProdusRow) -> Any,
    private val items: List<ProdusRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
