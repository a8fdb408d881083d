/*
 * Shows a modal password prompt that hands the typed text to the caller's onVerifica check and
 * calls onReusit only when that check returns true. The text, the error flag and the visibility
 * toggle live in remembered Compose state local to the dialog. A failed check clears the text and
 * raises the error flag, and the next edit lowers it again. Dismissing the dialog and pressing the
 * cancel button both go to onRenunta.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Pop-up simplu de verificare a parolei.
 * La parolă greșită câmpul se golește și se afișează un mesaj de eroare.
 *
 * Apelantul hotărăște ce face după succes.
 */
@Composable
fun PasswordDialog(
    titlu: String,
    explicatie: String,
    onVerifica: (String) -> Boolean,
    onReusit: () -> Unit,
    onRenunta: () -> Unit,
) {
    // Typed password; it starts empty, and while it is empty the unlock button is disabled.
    var parola by remember { mutableStateOf("") }
    // True after a failed check; it drives the field's error styling and the error message, and
    // any edit resets it.
    var gresita by remember { mutableStateOf(false) }
    // Switches the field between masked and plain display of the same text.
    var vizibila by remember { mutableStateOf(false) }

    // Shared by the unlock button and the keyboard done action. Example: if onVerifica returns
    // false for "1234", the field empties, gresita becomes true, and the message stays until the
    // user types again.
    fun incearca() {
        if (onVerifica(parola)) {
            // The dialog does not close itself here; the caller has to stop showing it from
            // onReusit.
            onReusit()
        } else {
            gresita = true
            // Clearing the text also disables the unlock button until something new is typed.
            parola = ""
        }
    }

    // A dismiss request, such as tapping outside or pressing back, calls onRenunta, the same as
    // the cancel button.
    AlertDialog(
        onDismissRequest = onRenunta,
        confirmButton = {
            TextButton(
                onClick = ::incearca,
                enabled = parola.isNotEmpty(),
            ) { Text("Deblochează") }
        },
        dismissButton = {
            TextButton(onClick = onRenunta) { Text("Renunță") }
        },
        title = { Text(titlu) },
        text = {
            Column {
                Text(explicatie, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                CampCuTastatura(
                    value = parola,
                    onValueChange = { parola = it; gresita = false },
                    label = "Parolă",
                    isError = gresita,
                    visualTransformation = if (vizibila) VisualTransformation.None
                        else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                    doneLabel = "Deblochează",
                    onDone = { incearca() },
                )
                // The whole row is clickable, so tapping the label also flips visibility, while
                // the checkbox sets the value from its own callback.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 4.dp).clickable { vizibila = !vizibila },
                ) {
                    Checkbox(checked = vizibila, onCheckedChange = { vizibila = it })
                    Text("Arată parola", style = MaterialTheme.typography.bodyMedium)
                }
                if (gresita) {
                    Text("Parolă greșită.", color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
    )
}
