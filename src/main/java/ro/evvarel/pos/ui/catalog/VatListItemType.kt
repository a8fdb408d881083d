/*
 * Turns a per-row contentType function into an index-based lookup for lazy lists by resolving the
 * index against items first.
 */
package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.CotaTvaRow

internal class VatListItemType(
    private val contentType: (CotaTvaRow) -> Any?,
    private val items: List<CotaTvaRow>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val row = items[index]
        return contentType(row)
    }
}
