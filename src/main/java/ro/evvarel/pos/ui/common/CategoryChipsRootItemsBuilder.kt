/*
 * Wraps the chip-row item builder as a one-argument function that takes the lazy list scope.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class CategoryChipsRootItemsBuilder(val items: List<*>, val categories: List<*>, val radacina: String, val selectedId: String, val deschis: MutableState<*>, val onSelect: (Any?) -> Any?) : Function1<Any?, Any?> {
    override fun invoke(scope: Any?): Any? {
        // The argument must be a LazyListScope; anything else throws a ClassCastException.
        return categoryChipsRootItems(items, categories, radacina, selectedId, deschis, onSelect, scope as LazyListScope)
    }
}
