/*
 * Draws the sub-level chip at a given index. It is marked selected when its id matches selectedId,
 * and clicks go through CategoryChipsSubClick.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ro.evvarel.pos.data.Category

class CategoryChipsSubItemContent(private val items: List<Category>, private val selectedId: String, private val onSelect: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        ChipCategorie(
            cat.name,
            culoareDinHex(cat.culoare),
            cat.id == selectedId,
            false,
            false,
            remember(onSelect, cat) {
                CategoryChipsSubClick(onSelect, cat)
            },
            true,
        )
    }
}
