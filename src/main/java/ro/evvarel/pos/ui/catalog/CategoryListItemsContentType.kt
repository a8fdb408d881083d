package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.NodCategorie

/** Tipul de continut al elementului de pe pozitia data. */
class CategoryListItemsContentType(
    private val contentType: (NodCategorie) -> Any?,
    private val items: List<NodCategorie>,
) : (Int) -> Any? {

    /**
     * Same index lookup as the key function. An out-of-range index throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
