/*
 * Index-to-key adapter for the sub-level list; an out-of-range index throws.
 */
package ro.evvarel.pos.ui.common

class CategoryChipsSubItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? { return key(items[it]) }
}
