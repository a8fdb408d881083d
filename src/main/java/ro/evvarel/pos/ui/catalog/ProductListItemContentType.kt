/*
 * Adapts a per-product content-type function into an index-based one that reads from the held
 * list.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.ProdusRow

private class ProductListItemContentType(
    private val contentType: (ProdusRow) -> Any?,
    private val items: List<ProdusRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
