/*
 * Draws one line of the category tree in a lazy list by taking the node at index, showing its name
 * with a product count and an optional department, and indenting it by the node's level.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.NodCategorie

/** Liniile arborelui. */
class CategoryListItemContent(
    private val items: List<NodCategorie>,
    private val onEdit: (CategorieRow) -> Unit,
    private val produsePeCategorie: Map<Long, Int>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val categorie = items[index]
        CatalogRow(
            title = categorie.rand.nume,
            subtitle = buildString {
                append(
                    (produsePeCategorie[categorie.rand.id] ?: 0).let {
                        if (it == 1) "1 produs" else "$it produse"
                    },
                )
                // A department of 0 or below adds nothing, while 5 products in department 3 read
                // "5 produse · dep. 3".
                if (categorie.rand.departament > 0) {
                    append(" · dep. ${categorie.rand.departament}")
                }
            },
            level = categorie.nivel,
            onClick = { onEdit(categorie.rand) },
        )
    }
}
