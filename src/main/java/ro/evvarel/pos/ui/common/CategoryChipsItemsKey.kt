/*
 * Maps a list index to the key computed for that element.
 */
package ro.evvarel.pos.ui.common

class CategoryChipsItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? { return key(items[it]) }
}
