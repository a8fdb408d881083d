/*
 * Maps a lazy-list index to its item, then applies the contentType function to it.
 */
package ro.evvarel.pos.ui.common

internal class InterogarePretDialogItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
