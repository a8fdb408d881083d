/*
 * Lays out the controls under the phone receipt list in up to three stacked blocks. The first is
 * table actions when a table context exists, or the counter order row when it does not. Below that
 * come an optional discount button and the charge button. Talking to the rest of the screen only
 * happens through the caller's MutableState flags (`bonDeschis`, `discount`, `incaseaza`) and
 * through callbacks on ContextMasa or PosActions. The ColumnScope receiver makes these blocks
 * stack inside the caller's Column.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandComanda
import ro.evvarel.pos.ui.theme.PosStatusColors

/**
 * Butoanele de sub lista bonului: acțiunile mesei (sau rândul de comandă
 * când nu e masă), discount și „Încasează".
 */
@Composable
fun ColumnScope.TelefonLayoutCartButtons(
    masa: ContextMasa?,
    state: PosUiState,
    actions: PosActions,
    bonDeschis: MutableState<Boolean>,
    config: PosConfig,
    colors: PosStatusColors,
    discount: MutableState<Boolean>,
    incaseaza: MutableState<Boolean>,
) {
    // An empty table shows no table actions at all, because both a non-null `masa` and at least
    // one line are required.
    if (masa != null && state.lines.isNotEmpty()) {
        // Asking for the bill first closes the receipt sheet by clearing `bonDeschis`, then calls
        // `masa.onCereNota`. Sending just forwards to `masa.onTrimite`.
        ActiuniMasa(
            masa = masa,
            onTrimite = { masa.onTrimite() },
            onNota = { bonDeschis.value = false; masa.onCereNota() },
        )
    }

    // This is mutually exclusive with the table branch. Without a table, the order row always
    // appears, even on an empty receipt, and gets the lines and `trimisTejghea` straight from
    // state.
    if (masa == null) {
        RandComanda(
            linii = state.lines,
            trimis = state.trimisTejghea,
            onTrimite = actions.onTrimiteComanda,
            onSecundar = actions.onTiparesteNota,
        )
    }

    // Discount (doar dacă discounturile sau bacșișul sunt active) + Încasează.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button serves both discounts and tip, shown if either feature is on. When it is
        // hidden, the charge button's weight(1f) lets it take the whole row.
        if (config.discountsEnabled || config.bacsisActiv) {
            PosOutlinedButton(
                onClick = { discount.value = true },
                modifier = Modifier.size(56.dp),
            ) { Icon(Icons.Filled.Percent, contentDescription = "Discount") }
        }
        // The 56dp height matches the square discount button. The button is disabled with no
        // lines, so payment cannot start on an empty receipt.
        Button(
            onClick = { incaseaza.value = true },
            modifier = Modifier.weight(1f).height(56.dp),
            enabled = state.lines.isNotEmpty(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.success,
                contentColor = colors.onSuccess,
            ),
        ) { Text("Încasează", style = MaterialTheme.typography.titleMedium) }
    }
}
