/*
 * Draws one VAT-rate entry of a lazy list by index, labelling it with its product count and
 * passing a click-to-edit callback to CatalogRow.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ro.evvarel.pos.data.local.CotaTvaRow

internal class VatListItemContent(
    private val items: List<CotaTvaRow>,
    private val produsePeCota: Map<String, Int>,
    private val onEdit: (CotaTvaRow) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Rates absent from the map count as zero and show "0 produse".
        val count = produsePeCota[row.tva] ?: 0
        val subtitle = if (count == 1) "1 produs" else "$count produse"
        // Keyed on onEdit and row, so recompositions reuse the same lambda until either changes.
        val inner = remember(onEdit, row) {
            { onEdit(row) }
        }
        CatalogRow(
            row.tva,
            subtitle,
            inner,
        )
    }
}
