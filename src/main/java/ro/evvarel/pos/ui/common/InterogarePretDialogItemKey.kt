/*
 * Maps a lazy-list index to the key computed for that item.
 */
package ro.evvarel.pos.ui.common

internal class InterogarePretDialogItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
