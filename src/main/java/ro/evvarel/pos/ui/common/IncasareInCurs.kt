/*
 * Shows a blocking progress dialog while a fiscal receipt prints, a row of payment-method buttons
 * and a camera-scanner toggle. Visibility, selection and the open and close actions come from the
 * caller; only the scanner button keeps its own on/off flag.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import ro.evvarel.pos.data.Tender

/** Peste ecran cât timp casa de marcat lucrează la bon; nu se poate închide de mână. */
@Composable
fun IncasareInCursDialog(vizibil: Boolean) {
    if (!vizibil) return
    // With an empty dismiss handler, no buttons, and back and outside dismissal turned off, the
    // dialog goes away only when vizibil becomes false.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        icon = { CircularProgressIndicator() },
        title = { Text("Încasare în curs") },
        text = { Text("Se tipărește bonul fiscal. Așteaptă răspunsul casei de marcat.") },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/** Butoanele mijloacelor de plată (numerar, card, tichete); cel ales e plin. */
@Composable
fun TenderRow(onSelect: (Tender) -> Unit, tenderSelectat: Tender?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The three tenders appear in this fixed order; a null tenderSelectat leaves all of them
        // outlined.
        for (tender in listOf(Tender.CASH, Tender.CARD, Tender.VOUCHER)) {
            val mod = tender.laModPlata()
            // One content lambda serves both button styles, so the icon and label look the same
            // whether the button is selected or not.
            val continut: @Composable () -> Unit = {
                Icon(mod.icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(mod.eticheta, modifier = Modifier.padding(start = 6.dp))
            }
            if (tender == tenderSelectat) PosButton({ onSelect(tender) }) { continut() }
            else PosOutlinedButton({ onSelect(tender) }) { continut() }
        }
    }
}

/** Buton care pornește și oprește scanerul cu camera, ținând minte dacă e pornit. */
@Composable
fun ScanerButton(onDeschide: () -> Unit, onInchide: () -> Unit) {
    // rememberSaveable keeps the flag across configuration changes such as rotation.
    var deschis by rememberSaveable { mutableStateOf(false) }
    // The callback matches the state before the flip: the first tap opens the camera and the
    // second closes it. The flag changes only here; the callbacks report nothing back.
    PosIconButton(
        icon = Icons.Default.QrCodeScanner,
        contentDescription = if (deschis) "Închide camera" else "Scanează cu camera",
        onClick = { if (deschis) onInchide() else onDeschide(); deschis = !deschis },
        selected = deschis,
    )
}
