package ro.evvarel.pos.ui.layouts

/**
 * Maps an index to the key of the item at that index.
 */
class ItemsKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. key must give each item a distinct
     * key.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
