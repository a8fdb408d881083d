package ro.evvarel.pos.ui.layouts

/**
 * Maps an index to the content type of the item at that index.
 */
class ItemsContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * items must be the same list the grid counts, or the lookup throws for indices past its end.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
