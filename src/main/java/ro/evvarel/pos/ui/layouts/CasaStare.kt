/*
 * Draws the cash register status band, wraps it as a clickable status bar, and shows the dialog
 * for putting cash into the drawer or taking it out.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.ui.common.StareCasaRail

/** Banda cu starea casei de marcat: iconita starii si textul ei (sau motivul). */
@Composable
internal fun CasaStareBanda(stare: StareCasaRail?, motiv: String?, modifier: Modifier = Modifier) {
    // A null state is drawn with INACTIVA's colors and icon, but the text below still gets the
    // original, possibly null, state.
    val s = stare ?: StareCasaRail.INACTIVA
    Surface(modifier = modifier, color = s.fundal(), contentColor = s.continut()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(s.icon, contentDescription = s.descriere)
            // ClassicGridCartStatusText returns a composable that is invoked on the spot.
            ClassicGridCartStatusText(motiv, stare)()
        }
    }
}

/** Bara de stare a casei din panoul cosului; atingerea ei deschide starea casei. */
@Composable
internal fun StatusBar(starea: StareCasaRail?, motivIndisponibila: String?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole band is the click target.
    Surface(onClick = onClick, modifier = modifier) { CasaStareBanda(starea, motivIndisponibila) }
}

/** Intrare / iesire de numerar: suma in lei; confirma (intrare, suma in bani). */
@Composable
internal fun CashInOutDialog(visible: Boolean, onDismiss: () -> Unit, onConfirm: (Pair<Boolean, Long>) -> Unit) {
    if (!visible) return
    // Declared after the visibility check, so hiding the dialog drops the text and reopening it
    // starts empty.
    var text by remember { mutableStateOf("") }
    // A comma becomes a dot, so "12,50" parses as 12.5; zero, negatives and text that is not a
    // number give null.
    val suma = text.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let { Money.of(it).minor }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Încasare / Depunere") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Suma (lei)") }, singleLine = true) },
        confirmButton = {
            Row {
                // The !! holds because the button is disabled while suma is null; true means cash
                // in and false means cash out.
                TextButton(enabled = suma != null, onClick = { onConfirm(true to suma!!) }) { Text("Intrare numerar") }
                TextButton(enabled = suma != null, onClick = { onConfirm(false to suma!!) }) { Text("Ieșire numerar") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Renunță") } },
    )
}
