/*
 * Renders one product row of a lazy list by index, looking the product up in the held list and
 * building a catalog row from it. The subtitle joins the category name with a non-blank barcode. A
 * fallback label is used when the category id has no name entry. The row is marked selected only
 * when a selected id is present and equals the product's id.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import java.util.Locale
import ro.evvarel.pos.data.local.ProdusRow

private class ProductListItemContent(
    private val items: List<ProdusRow>,
    private val selectatId: Long?,
    private val onEdit: (ProdusRow) -> Unit,
    private val numeCategorii: Map<Long, String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val p = items[i]
        // The click lambda is remembered per onEdit and product, so recomposing with the same pair
        // reuses it.
        CatalogRow(
            title = p.nume,
            subtitle =
                listOfNotNull(
                    numeCategorii[p.idCategorie] ?: "fără categorie",
                    p.codBare?.takeIf { it.isNotBlank() },
                ).joinToString(" · "),
            onClick = remember(onEdit, p) { { onEdit(p) } },
            selected = selectatId != null && p.id == selectatId,
        ) {
            p.cotaTva?.takeIf { it.isNotBlank() }?.let { TvaPill(it) }
            // Price block, right-aligned; a zero price is flagged below it.
            Column(horizontalAlignment = Alignment.End) {
                // Always two decimals in US format, so 12.5 shows as 12.50.
                Text(
                    text = String.format(Locale.US, "%.2f", p.valoareCuTva),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (p.valoareCuTva == 0.0) {
                    Text(
                        text = "preț zero",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
