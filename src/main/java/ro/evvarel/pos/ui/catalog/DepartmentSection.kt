/*
 * Renders the optional department field and writes edits straight into a caller-owned
 * MutableState, so the caller reads the cleaned value. Every keystroke is filtered before it is
 * stored, so the state only ever holds up to two digits.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// ── Departamentul ─────────────────────────────────────────────────────────────
// Cel mult două cifre.

internal class DepartmentSection(
    private val departament: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        OutlinedTextField(
            value = departament.value,
            onValueChange = { nou -> departament.value = nou.filter(Char::isDigit).take(2) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Departament (opțional)") },
            supportingText = {
                Text("Din raportul „Vânzări pe departamente” din Z-ul zilei. Lasă gol la desfaceri.")
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = PosField.shape,
            colors = PosField.colors(),
        )
    }
}
