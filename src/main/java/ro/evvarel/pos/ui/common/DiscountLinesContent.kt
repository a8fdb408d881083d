/*
 * Renders a scrollable list of the eligible cart lines, one tappable row each. Tapping a row
 * writes that line's id into the shared idLinie state. The highlight instead comes from `linie`,
 * which the caller must pass as the line currently selected, so it moves only once the caller
 * turns the new id into the matching line. Each row shows the product name, any existing percent
 * discount and the gross amount in the configured currency.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.formatPercent
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.CartLine

// ---------------------------------------------------------------------------
//  Content: "Discount pe linie" — lista liniilor eligibile pentru reducere.
//
//  Atingerea unei linii o selectează; linia aleasă e evidențiată, iar
//  reducerea existentă și valoarea brută apar în dreapta.
// ---------------------------------------------------------------------------

@Composable
internal fun DiscountLinesContent(
    eligibile: List<CartLine>,
    linie: CartLine?,
    idLinie: MutableState<Long?>,
    config: PosConfig,
) {
    // The list scrolls vertically, so long carts stay reachable inside a fixed-height container.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows keep the order of eligibile. An empty list renders an empty column. A null linie
        // leaves every row unhighlighted.
        eligibile.forEach { l ->
            val selectat = linie != null && l.id == linie.id
            // Padding comes after clickable and background, so both the tap target and the
            // highlight cover the padded area of the whole row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { idLinie.value = l.id }
                    .background(if (selectat) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name whatever width the other texts leave. It is cut to one
                // line with an ellipsis, so a long name cannot push the amount off the row.
                Text(
                    l.product.name,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only a strictly positive percent is shown. A zero discount adds no text.
                if (l.discountProcent > 0.0) {
                    // The percent is prefixed with a minus sign to read as a reduction.
                    Text(
                        "−" + formatPercent(l.discountProcent),
                        modifier = Modifier.padding(end = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // Shows the line's gross value, formatted with the configured currency.
                Text(
                    format(l.brut, config.currency),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A divider follows every row, including the last one.
            HorizontalDivider()
        }
    }
}
