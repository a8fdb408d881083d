/*
 * Wraps Material 3 buttons so that filled and outlined buttons share the app shape FormaButon.
 * Also adds an icon toggle driven by a selected flag, a rail entry type and a quantity stepper.
 * None of these hold state; selection and quantity come from the caller, and changes go back
 * through callbacks.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.core.Qty

/** Butonul principal (plin), cu forma comună. */
@Composable
fun PosButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(onClick = onClick, modifier = modifier, enabled = enabled, shape = FormaButon, content = content)

/** Butonul secundar (conturat), cu forma comună. */
@Composable
fun PosOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = FormaButon, content = content)

/** Buton cu iconiță; [selected] îl arată plin. */
@Composable
fun PosIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit, selected: Boolean = false) =
    FilledIconToggleButton(checked = selected, onCheckedChange = { onClick() }) {
        // The toggle's new checked value is ignored; only onClick runs, and the look follows
        // selected.
        Icon(icon, contentDescription = contentDescription)
    }

/** O intrare din rail: eticheta și iconița. */
data class RailItem(val label: String, val icon: ImageVector)

/** Cantitate cu − și +, câte o unitate; nu coboară sub zero. */
@Composable
fun QuantityStepper(cantitate: Qty, onCantitateChange: (Qty) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The decrease is clamped: if cantitate minus one falls below Qty.ZERO, ZERO is sent, so
        // pressing minus at zero sends zero again.
        OutlinedIconButton(onClick = { onCantitateChange(maxOf(Qty.ZERO, cantitate - Qty.ONE)) }) {
            Icon(Icons.Default.Remove, contentDescription = "Scade cantitatea")
        }
        // Shows the value passed in; the stepper keeps no copy, so the caller must feed the new
        // quantity back.
        Text(cantitate.format(), modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.titleMedium)
        // The increase has no upper limit.
        OutlinedIconButton(onClick = { onCantitateChange(cantitate + Qty.ONE) }) {
            Icon(Icons.Default.Add, contentDescription = "Crește cantitatea")
        }
    }
}
