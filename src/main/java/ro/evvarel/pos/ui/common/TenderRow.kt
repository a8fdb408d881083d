/*
 * A full-width row of filter chips for cash, card and voucher; unlike the button-row overload,
 * this one takes a non-null selected tender.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.data.Tender

/** Rândul de metode de plată rapide; atingerea uneia o alege. */
@Composable
fun TenderRow(onSelect: (Tender) -> Unit, tenderSelectat: Tender, modifier: Modifier = Modifier) {
    // The given modifier is extended with full width, not replaced.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(Tender.CASH, Tender.CARD, Tender.VOUCHER).forEach { t ->
            val mod = t.laModPlata()
            // A chip is selected when its tender equals tenderSelectat; tapping only reports the
            // tender, and the caller updates the selection.
            FilterChip(
                selected = t == tenderSelectat,
                onClick = { onSelect(t) },
                label = { Text(mod.eticheta) },
                leadingIcon = { Icon(mod.icon, contentDescription = null) },
            )
        }
    }
}
