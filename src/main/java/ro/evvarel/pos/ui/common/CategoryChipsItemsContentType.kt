/*
 * Maps a list index to the content type of the element there.
 */
package ro.evvarel.pos.ui.common

class CategoryChipsItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? { return contentType(items[it]) }
}
