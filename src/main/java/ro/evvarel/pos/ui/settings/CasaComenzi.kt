/*
 * Draws the settings cards that send commands to the cash register and show how they went.
 * ComenziCasaCard shows only a link to Settings when no device is chosen. Otherwise it offers X
 * and Z report buttons, a cash amount field with insert and remove buttons, and the result panel
 * for the current OperatieCasaState. The card keeps its own remembered state: the Z confirmation
 * flag, the typed amount and the last state it saw. Actions go up through callbacks, with
 * sumaInBani turning the typed lei into bani before onNumerar is called. ButonDebug switches
 * between asking to unlock and hiding debug, and DebugCasaCard offers releasing a blocked device.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import ro.evvarel.pos.OperatieCasaState
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * Comenzile trimise casei de marcat: raport X, raport Z și operații de numerar,
 * cu rezultatul ultimei comenzi sub ele.
 */
@Composable
fun ComenziCasaCard(
    config: PosConfig,
    stare: OperatieCasaState,
    onRaportX: () -> Unit,
    onRaportZ: () -> Unit,
    onNumerar: (bani: Long, introducere: Boolean) -> Unit,
    onInchide: () -> Unit,
    onMergiLaSetari: () -> Unit,
) {
    // With no device selected, only a hint and a Settings button render.
    if (config.fiscalDevice == FiscalDevice.NONE) {
        SettingsCard("Comenzi casă de marcat") {
            Text(
                "Nu e ales niciun aparat. Alege casa de marcat și conectarea în tab-ul Setări.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            PosButton(onClick = onMergiLaSetari, modifier = Modifier.padding(top = 12.dp)) {
                Icon(
                    Icons.Default.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Mergi la Setări")
            }
        }
        // Returning here means the remember calls below are not reached, so their values are not
        // kept while no device is selected.
        return
    }
    // While any command is in progress, every command button below is disabled, so a second
    // command cannot start on top of it.
    val lucreaza = stare is OperatieCasaState.Lucreaza
    // The flag only opens the confirmation dialog. The Z report itself starts from the dialog's
    // confirm button.
    val (intreabaConfirmareZ, setIntreabaConfirmareZ) = remember { mutableStateOf(false) }
    val (sumaNumerar, setSumaNumerar) = remember { mutableStateOf("") }
    // The amount is parsed again on every recomposition. A null result disables both cash buttons.
    val bani = sumaInBani(sumaNumerar)
    // După o operație de numerar reușită, câmpul cu suma se golește.
    val (stareAfisata, setStareAfisata) = remember { mutableStateOf(stare) }
    // A change of state is found by comparing the new stare with the remembered one, not by an
    // effect. Updating stareAfisata makes the check fail on the next pass. Example: Lucreaza whose
    // ce contains "numerar" followed by Reusita clears the field. Lucreaza("Raport X") followed by
    // Reusita, or any Esuata, keeps the typed amount.
    if (stare != stareAfisata) {
        // The field is cleared only if the state seen just before the success was an in-progress
        // cash command, matched on the text of ce.
        if (stare is OperatieCasaState.Reusita &&
            (stareAfisata as? OperatieCasaState.Lucreaza)?.ce?.contains("numerar") == true
        ) {
            setSumaNumerar("")
        }
        // Recording the new state here stops the comparison above from firing again for the same
        // state.
        setStareAfisata(stare)
    }

    SettingsCard("Comenzi casă de marcat") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PosButton(onClick = onRaportX, enabled = !lucreaza) { Text("Raport X") }
            // This button only asks for confirmation, because a Z report cannot be undone.
            PosButton(onClick = { setIntreabaConfirmareZ(true) }, enabled = !lucreaza) { Text("Raport Z") }
        }
        // Any text is accepted while typing. Validity is decided only by sumaInBani.
        OutlinedTextField(
            value = sumaNumerar,
            onValueChange = setSumaNumerar,
            label = { Text("Sumă numerar (lei)") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The boolean is true for insertion. The let skips the call if the amount is null.
            PosOutlinedButton(
                onClick = { bani?.let { onNumerar(it, true) } },
                enabled = !lucreaza && bani != null,
            ) { Text("Introducere") }
            // The same amount is sent with false, meaning withdrawal.
            PosOutlinedButton(
                onClick = { bani?.let { onNumerar(it, false) } },
                enabled = !lucreaza && bani != null,
            ) { Text("Scoatere") }
        }
        // For Idle the result panel draws nothing.
        RezultatOperatie(stare, onInchide)
    }
    // Confirming closes the dialog first and then calls onRaportZ. Cancelling or tapping outside
    // only closes it. The extra paragraph about the full closing sequence is added only for DAISY
    // devices.
    if (intreabaConfirmareZ) {
        AlertDialog(
            onDismissRequest = { setIntreabaConfirmareZ(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        setIntreabaConfirmareZ(false)
                        onRaportZ()
                    },
                ) { Text("Tipărește") }
            },
            dismissButton = {
                TextButton(onClick = { setIntreabaConfirmareZ(false) }) { Text("Renunță") }
            },
            title = { Text("Raport Z") },
            text = {
                Text(
                    "Raportul Z închide ziua fiscală: totalurile se scriu în memoria fiscală și se pun pe zero. Nu se poate anula." +
                        if (config.fiscalDevice == FiscalDevice.DAISY) {
                            "\n\nLa Daisy se face închiderea completă: după raportul Z urmează raportul Z pe produse, " +
                                    "ștergerea produselor fără rulaj și raportul Z pe departamente. Se tipăresc mai multe rapoarte."
                        } else ""
                )
            },
        )
    }
}

/** Ce a ieșit din ultima comandă: în lucru, reușită sau eșuată. */
@Composable
private fun RezultatOperatie(stare: OperatieCasaState, onInchide: () -> Unit) {
    // The status colours are read before the early return, so this read happens on every
    // composition.
    val status = LocalPosStatusColors.current
    // Idle has nothing to report, so no empty surface is drawn.
    if (stare == OperatieCasaState.Idle) return
    val (culoare, culoareContinut) = when (stare) {
        is OperatieCasaState.Lucreaza -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
        is OperatieCasaState.Reusita -> status.successContainer to status.onSuccessContainer
        is OperatieCasaState.Esuata -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        // This branch exists only so the when covers every case. Idle has already returned above.
        OperatieCasaState.Idle -> return
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        shape = RoundedCornerShape(12.dp),
        color = culoare,
        contentColor = culoareContinut,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner appears only while a command runs.
            if (stare is OperatieCasaState.Lucreaza) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = culoareContinut,
                    strokeWidth = 2.dp,
                )
            }
            // An in-progress command shows its name with an ellipsis, for example "Raport X…". The
            // other states show their message as given.
            val text = when (stare) {
                is OperatieCasaState.Lucreaza -> "${stare.ce}…"
                is OperatieCasaState.Reusita -> stare.mesaj
                is OperatieCasaState.Esuata -> stare.mesaj
                OperatieCasaState.Idle -> ""
            }
            // Because of weight(1f), the text takes the remaining width and the close button stays
            // at the right end.
            Text(
                text,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // A running command cannot be dismissed. Only finished results get the close button.
            if (stare !is OperatieCasaState.Lucreaza) {
                TextButton(onClick = onInchide) { Text("Închide") }
            }
        }
    }
}

/** Parola care deblochează cardul de debug. */
const val PAROLA_DEBUG = "<DEBUG_PASSWORD>"

/** Sumă tastată în lei → bani; null dacă nu e un număr pozitiv. */
private fun sumaInBani(text: String): Long? {
    // A comma is accepted as the decimal separator, so "12,5" becomes "12.5".
    val t = text.trim().replace(',', '.')
    if (t.isEmpty()) return null
    // More than one separator is rejected. For example, "1.234,5" becomes "1.234.5" and returns
    // null.
    if (t.count { it == '.' } > 1) return null
    // Text that is not a number returns null.
    val suma = t.toBigDecimalOrNull() ?: return null
    // Zero and negative amounts are rejected.
    if (suma <= BigDecimal.ZERO) return null
    // The amount is rounded half-up to two decimals and then shifted to bani. "12.345" becomes
    // 12.35 and then 1235. "0.004" rounds to 0.00, which returns 0 rather than null.
    return suma.setScale(2, RoundingMode.HALF_UP).movePointRight(2).toLong()
}

/** Butonul de debug: cere parola sau, dacă e deja deblocat, ascunde debug-ul. */
@Composable
fun ButonDebug(
    deblocat: Boolean,
    onCere: () -> Unit,
    onAscunde: () -> Unit,
) {
    // The click action, the icon and the label all depend on deblocat.
    PosOutlinedButton(onClick = if (deblocat) onAscunde else onCere) {
        Icon(
            if (deblocat) Icons.Default.BugReport else Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(if (deblocat) "Ascunde debug" else "Debug")
    }
}

/** Cardul de debug al casei de marcat. */
@Composable
fun DebugCasaCard(
    config: PosConfig,
    onChange: ((PosConfig) -> PosConfig) -> Unit,
    onElibereaza: () -> Unit,
) {
    SettingsCard("Debug casă de marcat") {
        // The release command is sent at once, with no confirmation step like the one for the Z
        // report.
        PosOutlinedButton(onClick = onElibereaza, modifier = Modifier.padding(top = 8.dp)) {
            Text("Eliberează casa blocată")
        }
        Text(
            "Aparatul refuză orice vânzare nouă cât timp are un document deschis, " +
                "iar mesajul cu care o refuză nu spune asta.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
