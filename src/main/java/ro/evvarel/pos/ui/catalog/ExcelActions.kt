/*
 * Builds a catalog card that exports to a zip file the user picks in the system save dialog, and
 * imports a zip or xlsx file picked in the open dialog. Each transfer step runs in a coroutine.
 * Import happens in two phases: pregatestePlan reads the file into a plan shown for confirmation,
 * and only confirming calls aplica with the chosen mode on the same uri. The shared flag lucreaza
 * disables both buttons and shows a spinner while any step runs. Results and failures go into
 * nullable state that drives the dialogs, and dismissing a dialog sets its state back to null.
 */
package ro.evvarel.pos.ui.catalog

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.settings.SettingsCard
import ro.evvarel.pos.xlsx.CatalogTransfer
import ro.evvarel.pos.xlsx.ModImport
import ro.evvarel.pos.xlsx.PlanImport
import ro.evvarel.pos.xlsx.RezultatImport

/**
 * Cardul de import și export Excel al catalogului.
 */
@Composable
fun ExcelCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same CatalogTransfer instance, bound to this context, is reused across
    // recompositions instead of being rebuilt each time.
    val transfer = remember { CatalogTransfer(context) }
    var lucreaza by remember { mutableStateOf(false) }
    // The uri is kept next to the plan because confirming the dialog must pass that same uri to
    // aplica.
    var plan by remember { mutableStateOf<Pair<Uri, PlanImport>?>(null) }
    var rezultat by remember { mutableStateOf<RezultatImport?>(null) }
    var eroare by remember { mutableStateOf<String?>(null) }
    // Null until an export succeeds. The shown code never resets it, so the success message stays
    // visible while this state is remembered.
    var exportat by remember { mutableStateOf<Int?>(null) }

    // The callback gets a null uri when the user cancels the save dialog, and then nothing is
    // started.
    val salveaza = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            lucreaza = true
            // runCatching catches the thrown exception and routes it to onFailure. When the
            // exception has no message, a fixed text is shown instead.
            runCatching { transfer.exporta(uri) }
                .onSuccess { exportat = it }
                .onFailure { eroare = it.message ?: "Exportul a eșuat." }
            // Reached after success and failure alike, because runCatching does not rethrow, so
            // the buttons are re-enabled either way.
            lucreaza = false
        }
    }

    // OpenDocument takes an array of MIME types. Here it lets the picker show both zip archives
    // and plain xlsx workbooks.
    val deschide = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            lucreaza = true
            // This step only builds a plan. The catalog changes only later, in aplica, once the
            // user confirms.
            runCatching { transfer.pregatestePlan(uri) }
                .onSuccess { plan = uri to it }
                .onFailure { eroare = it.message ?: "Fișierul nu a putut fi citit." }
            lucreaza = false
        }
    }

    SettingsCard("Import și export Excel") {
        Text(
            text = "O arhivă .zip cu „nomenclator.xlsx” — foile „Produse” și „Categorii” — " +
                   "și folderul „poze”. La import merge și un .xlsx simplu, fără poze.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 14.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Locale.US keeps the date digits ASCII whatever the device locale is. The pattern
            // yyyy-MM-dd produces a name of the form nomenclator-YYYY-MM-DD.zip.
            PosButton(
                enabled = !lucreaza,
                onClick = {
                    salveaza.launch(
                        "nomenclator-${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.zip"
                    )
                }
            ) { Text("Exportă nomenclator") }
            PosOutlinedButton(
                enabled = !lucreaza,
                onClick = {
                    deschide.launch(
                        arrayOf(
                            "application/zip",
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "application/octet-stream",
                            "application/*"
                        )
                    )
                }
            ) { Text("Importă fișier") }
            if (lucreaza) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 13.dp)
                        .size(22.dp)
                )
            }
        }
        exportat?.let {
            Text(
                "Exportate $it produse. Fișierul e acolo unde l-ai salvat.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 10.dp)
            )
        }
    }

    // The pair is destructured, so the confirm callback can still use the uri after plan itself is
    // set to null.
    plan?.let { (uri, pi) ->
        DialogImport(
            plan = pi,
            onRenunta = { plan = null },
            onConfirma = { mod ->
                plan = null
                scope.launch {
                    lucreaza = true
                    runCatching { transfer.aplica(uri, mod) }
                        .onSuccess { rezultat = it }
                        .onFailure { eroare = it.message ?: "Importul a eșuat." }
                    lucreaza = false
                }
            }
        )
    }

    rezultat?.let { r ->
        AlertDialog(
            onDismissRequest = { rezultat = null },
            confirmButton = { TextButton(onClick = { rezultat = null }) { Text("OK") } },
            title = { Text("Import finalizat") },
            text = {
                Column {
                    // The added count always appears, even when it is zero. The other parts appear
                    // only when positive. For example, adaugate 3, actualizate 0, sterse 2 and
                    // categoriiCreate 0 give "3 produse adăugate, 2 șterse."
                    val rezumat = buildString {
                        append("${r.adaugate} produse adăugate")
                        if (r.actualizate > 0) append(", ${r.actualizate} actualizate")
                        if (r.sterse > 0) append(", ${r.sterse} șterse")
                        if (r.categoriiCreate > 0) append(", ${r.categoriiCreate} categorii create")
                        append(".")
                    }
                    Text(rezumat)
                    // The header reports the full number of skipped rows, while the list below it
                    // shows only some of them.
                    if (r.erori.isNotEmpty()) {
                        Text(
                            "${r.erori.size} rânduri au fost sărite:",
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(top = 10.dp)
                        )
                        // Only the first six errors are listed. With 10 errors, the header says 10
                        // but only six lines follow.
                        r.erori.take(6).forEach { ei ->
                            Text(
                                "Rândul ${ei.rand}: ${ei.mesaj}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }
        )
    }

    // One dialog serves failures from export, plan reading and apply alike, showing whichever
    // message was stored last.
    eroare?.let { mesaj ->
        AlertDialog(
            onDismissRequest = { eroare = null },
            confirmButton = { TextButton(onClick = { eroare = null }) { Text("OK") } },
            title = { Text("Eroare") },
            text = { Text(mesaj) }
        )
    }
}

/**
 * The confirm dialog offers two modes. "Actualizează" is enabled only when plan.areCeva is true,
 * while "Înlocuiește tot" is always enabled. Tapping outside the dialog acts like "Renunță" and
 * calls onRenunta.
 */
@Composable
private fun DialogImport(
    plan: PlanImport,
    onRenunta: () -> Unit,
    onConfirma: (ModImport) -> Unit
) {
    AlertDialog(
        onDismissRequest = onRenunta,
        confirmButton = {
            TextButton(
                onClick = { onConfirma(ModImport.ACTUALIZEAZA) },
                enabled = plan.areCeva
            ) { Text("Actualizează") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onRenunta) { Text("Renunță") }
                TextButton(onClick = { onConfirma(ModImport.INLOCUIESTE) }) {
                    Text("Înlocuiește tot")
                }
            }
        },
        title = { Text("Confirmă importul") },
        text = {
            Column {
                Linie("${plan.produseNoi.size} produse noi")
                Linie("${plan.produseModificate.size} produse care se modifică")
                // Unchanged products, new categories, missing products and errors are shown only
                // when there is something to count. The new and modified counts always appear,
                // even at zero.
                if (plan.produseNeatinse > 0) Linie("${plan.produseNeatinse} identice, fără schimbări")
                if (plan.categoriiNoi.isNotEmpty()) Linie("${plan.categoriiNoi.size} categorii de creat")
                if (plan.produseLipsaDinFisier.isNotEmpty()) {
                    // Shown in the error color because, as the note below states, "Înlocuiește
                    // tot" deletes these products.
                    Linie("${plan.produseLipsaDinFisier.size} produse din catalog nu apar în fișier", eroare = true)
                }
                if (plan.erori.isNotEmpty()) {
                    Linie("${plan.erori.size} rânduri cu probleme, vor fi sărite", eroare = true)
                }
                Text(
                    "„Actualizează” lasă neatinse produsele care nu apar în fișier. " +
                    "„Înlocuiește tot” le șterge.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        }
    )
}

/**
 * Draws one summary line, in the error color when eroare is true and in the normal surface text
 * color otherwise.
 */
@Composable
private fun Linie(text: String, eroare: Boolean = false) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = if (eroare) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(vertical = 1.dp)
    )
}
