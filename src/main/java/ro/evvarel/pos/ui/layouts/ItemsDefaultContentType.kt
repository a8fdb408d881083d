package ro.evvarel.pos.ui.layouts

/**
 * A simple object implementation to act as the default contentType.
 */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
