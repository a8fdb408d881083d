/*
 * Draws a full-width row with at most two equal-width outlined buttons. The send button's label
 * and enabled state come from counting cart lines that still have unsent quantity. The secondary
 * button is enabled whenever the list has any lines. Each button appears only when its callback is
 * non-null.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.R
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine

/**
 * Rândul Trimite + Secundar (fiecare ecran fixează înălțimea, `inaltime`).
 * Fără niciun callback nu se desenează nimic. Butonul Trimite arată câte
 * linii neasociate au încă o cantitate netrimisă.
 */
@Composable
fun RandComanda(
    linii: List<CartLine>,
    trimis: Map<Long, Qty>,
    onTrimite: (() -> Unit)?,
    onSecundar: (() -> Unit)?,
    modifier: Modifier = Modifier,
    inaltime: Dp = 52.dp,
) {
    // Returning before any layout means the caller gets no empty row taking up height.
    if (onTrimite == null && onSecundar == null) return

    // A line counts when it is not associated and its quantity minus the sent amount is nonzero; a
    // missing entry counts as zero sent. Example: qty 3, sent 1 gives 2, counted; qty 2, sent 2
    // gives zero, skipped.
    val netrimise = linii.count { !it.eAsociat && (it.qty - (trimis[it.id] ?: Qty.ZERO)).eZero.not() }

    // Both buttons use weight(1f), so two share the width equally and a single one fills the row.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onTrimite != null) {
            PosOutlinedButton(
                onClick = onTrimite,
                modifier = Modifier.weight(1f).height(inaltime),
                enabled = netrimise > 0,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                // Leading spaces separate the text from the icon. Example: two unsent lines give "
                // Trimite (2)"; with none the button is disabled.
                Text(if (netrimise > 0) "  Trimite ($netrimise)" else "  Trimis", maxLines = 1)
            }
        }
        if (onSecundar != null) {
            PosOutlinedButton(
                onClick = onSecundar,
                modifier = Modifier.weight(1f).height(inaltime),
                enabled = linii.isNotEmpty(),
            ) {
                // Turning off soft wrap keeps the label on one line even when it is narrow.
                Text(stringResource(R.string.bon_adaos), maxLines = 1, softWrap = false)
            }
        }
    }
}
