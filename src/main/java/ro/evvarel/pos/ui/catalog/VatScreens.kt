/*
 * Two Compose screens for VAT rates: a list that shows each rate with how many products use it,
 * and an editor for a single rate. The list does nothing itself and passes clicks and the add
 * button up through callbacks. The editor keeps the typed text locally and hands onSave a copy of
 * the row carrying the trimmed text. The caller decides whether that text duplicates another rate
 * and reports it through duplicat. Deletion is offered only for stored rows, and a dialog blocks
 * it while products still use the rate.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.data.local.CotaTvaRow

/**
 * Lista de cote TVA.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VatListScreen(
    cote: List<CotaTvaRow>,
    produsePeCota: Map<String, Int>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (CotaTvaRow) -> Unit,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text("Cote TVA") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi") } }) },
        floatingActionButton = { FloatingActionButton(onAdd) { Text("Cotă nouă") } },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(bottom = 96.dp)) {
            item { Text("Prețurile din produs exclud cota; casa aplică cota la încasare. Țineți-le la zi odată cu legislația — un preț modificat vine de la dumneavoastră, nu din catalog.", Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Rows are keyed by id, but the product count is looked up by the tva text, so a rate
            // with no entry in produsePeCota shows "0 produse".
            items(cote, key = { it.id }) { cota ->
                ListItem(
                    modifier = Modifier.fillMaxWidth().clickable { onEdit(cota) },
                    headlineContent = { Text(cota.tva) },
                    supportingContent = { Text(cota.tip) },
                    trailingContent = { Text("${produsePeCota[cota.tva] ?: 0} produse") },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VatEditScreen(
    initial: CotaTvaRow,
    duplicat: Boolean,
    produseCareOFolosesc: Int,
    onBack: () -> Unit,
    onSave: (CotaTvaRow) -> Unit,
    onDelete: ((CotaTvaRow) -> Unit)?,
) {
    // remember has no key, so the field is seeded from initial.tva only on first composition; a
    // different initial passed later to the same call site does not reset it.
    var text by remember { mutableStateOf(initial.tva) }
    var confirmaStergerea by remember { mutableStateOf(false) }
    // The text last handed to onSave. The caller's duplicate flag is about that text, so it holds
    // only until the field changes; the check itself is done by the caller on each save.
    var trimis by remember { mutableStateOf<String?>(null) }
    // Example: the user saves "A " and the caller answers duplicat = true. trimis is "A", so
    // dublura is true and saving is disabled. After typing "AB", text.trim() no longer equals
    // trimis, so the error clears even while duplicat is still true.
    val dublura = duplicat && text.trim() == trimis
    val canSave = text.isNotBlank() && !dublura

    // Shown only while the flag is set and a delete callback exists. The confirm button stays
    // disabled unless produseCareOFolosesc is 0, and clicking it clears the flag before calling
    // onDelete.
    if (confirmaStergerea && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmaStergerea = false },
            title = { Text("Ștergi cota „${initial.tva}”?") },
            text = {
                Text(
                    if (produseCareOFolosesc > 0) {
                        "Cele $produseCareOFolosesc produse care o folosesc ar rămâne cu un text care nu mai " +
                            "există în nicio listă. Ar arăta corect în catalog și ar fi respinse la export. " +
                            "Schimbă-le cota mai întâi."
                    } else {
                        "Cota nu e folosită de niciun produs."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmaStergerea = false; onDelete(initial) },
                    enabled = produseCareOFolosesc == 0,
                ) { Text("Șterge") }
            },
            dismissButton = { TextButton({ confirmaStergerea = false }) { Text("Anulează") } },
        )
    }

    // An id of 0L marks a row not yet stored: the title changes and the delete action is hidden.
    // Save first records the trimmed text in trimis, then sends initial.copy, which keeps id and
    // tip and changes only tva.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (initial.id == 0L) "Cotă TVA nouă" else "Cotă ${initial.tva}") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi") } },
                actions = {
                    if (initial.id != 0L && onDelete != null) {
                        // This only opens the confirmation dialog; onDelete runs from the dialog.
                        IconButton(onClick = { confirmaStergerea = true }) { Icon(Icons.Filled.Delete, "Șterge") }
                    }
                    TextButton(onClick = { trimis = text.trim(); onSave(initial.copy(tva = text.trim())) }, enabled = canSave) { Text("Salvează") }
                },
            )
        },
    ) { padding ->
        FormColumn(Modifier.fillMaxSize().padding(padding).padding(vertical = 20.dp)) {
            // The message quotes the untrimmed text, spaces included.
            if (dublura) Text("Cota „$text” există deja.", color = MaterialTheme.colorScheme.error)
            OutlinedTextField(
                text, {
                    text = it
                },
                label = { Text("Cotă") },
                isError = text.isBlank() || dublura,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The classification code is shown disabled with an empty change handler, so it cannot
            // be edited here and save always keeps initial.tip.
            OutlinedTextField(
                initial.tip, {},
                label = { Text("Cod clasificare ANAF") },
                enabled = false, readOnly = true, shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            // Nothing is shown when no product uses the rate.
            if (produseCareOFolosesc > 0) Text("Folosită de $produseCareOFolosesc produse.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
