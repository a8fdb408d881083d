/*
 * Draws the main-row chip at a given index. It works out whether the category has children and
 * whether it is the current root, and hands clicks to CategoryChipsClick.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ro.evvarel.pos.data.Category

// Chip pentru o categorie de pe rândul principal; rădăcina curentă își poate deschide sub-nivelul.
class CategoryChipsItemContent(private val items: List<Category>, private val categories: List<Category>, private val radacina: String, private val selectedId: String, private val deschis: MutableState<Boolean>, private val onSelect: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // A linear scan over every category on each composition; false when no category names this
        // id as parent.
        val areCopii = categories.any { it.parentId == cat.id }
        val esteRadacina = cat.id == radacina
        ChipCategorie(
            cat.name,
            culoareDinHex(cat.culoare),
            cat.id == selectedId,
            esteRadacina && cat.id != selectedId,
            areCopii,
            remember(deschis, esteRadacina, areCopii, onSelect, cat) {
                CategoryChipsClick(esteRadacina, areCopii, onSelect, cat, deschis)
            },
            expanded = esteRadacina && deschis.value,
        )
    }
}
