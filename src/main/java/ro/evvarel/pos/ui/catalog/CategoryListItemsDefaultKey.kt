package ro.evvarel.pos.ui.catalog

/** Tipul de continut implicit al elementelor: niciunul. */
object CategoryListItemsDefaultKey : (Any?) -> Nothing? {

    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
