/*
 * Casts the untyped chip arguments to categories and a Boolean state, builds one content object,
 * and emits one lazy-list item for each element of items through the given scope.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ro.evvarel.pos.data.Category

/** Chip-urile rândului principal ([CategoryChipsItemContent]), câte unul pe categorie. */
@Suppress("UNCHECKED_CAST")
internal fun categoryChipsRootItems(
    items: List<*>,
    categories: List<*>,
    radacina: String,
    selectedId: String,
    deschis: MutableState<*>,
    onSelect: (Any?) -> Any?,
    scope: LazyListScope,
) {
    val continut = CategoryChipsItemContent(
        items as List<Category>, categories as List<Category>, radacina, selectedId,
        deschis as MutableState<Boolean>, { onSelect(it) },
    )
    // The item count comes from items, not categories; each index goes to the content along with
    // the item scope.
    scope.items(items.size) { continut(this, it) }
}
