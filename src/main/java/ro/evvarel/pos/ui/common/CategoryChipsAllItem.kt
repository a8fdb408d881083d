/*
 * Draws one lazy-list chip whose label and colour come from the category whose id equals radacina.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ro.evvarel.pos.data.Category

// Chip-ul „Toate din …” care selectează chiar categoria rădăcină curentă.
internal class CategoryChipsAllItem(private val categories: List<Category>, private val radacina: String, private val selectedId: String, private val onSelect: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // If no category has that id, the label ends after the prefix and culoareDinHex receives
        // null.
        val element = categories.find { it.id == radacina }
        ChipCategorie(
            "Toate din " + (element?.name ?: ""),
            culoareDinHex(element?.culoare),
            radacina == selectedId,
            false,
            false,
            remember(onSelect, radacina) { { onSelect(radacina) } },
            true,
        )
    }
}
