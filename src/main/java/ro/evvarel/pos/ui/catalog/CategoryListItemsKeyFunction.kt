package ro.evvarel.pos.ui.catalog

import ro.evvarel.pos.data.local.NodCategorie

/** Cheia elementului de pe pozitia data. */
class CategoryListItemsKeyFunction(
    private val key: (NodCategorie) -> Any?,
    private val items: List<NodCategorie>,
) : (Int) -> Any? {

    /**
     * Maps a list index to the caller's key. The index must be inside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
