/*
 * Index-to-content-type adapter for the sub-level list, applied to the item at that index.
 */
package ro.evvarel.pos.ui.common

class CategoryChipsSubItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? { return contentType(items[it]) }
}
