/*
 * Shows a weighing dialog in which a coroutine moves a simulated scale reading through fixed steps
 * and then marks it stable, while the operator either copies that reading into a text field or
 * types a weight by hand. Four remembered values drive the UI: the reading, the stable flag, the
 * field text and the hand-typed flag. The field text goes through valoare, both to enable the add
 * button and to produce the Double passed to onConfirm.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Dialogul pentru cantarirea produsului. Arata citirea unui cantar simulat,
 * care se stabilizeaza dupa cateva clipe, si o casuta in care operatorul
 * preia citirea sau scrie greutatea de mana.
 */
@Composable
fun WeighDialog(
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    // The simulated reading settles on this value once the loop below finishes.
    val demo = 0.734
    // The reading starts at 0.0, so the display shows 0.000 kg until the first step about 120 ms
    // later.
    var citire by remember { mutableStateOf(0.0) }
    var stabil by remember { mutableStateOf(false) }
    var cantitate by remember { mutableStateOf("") }
    var manual by remember { mutableStateOf(false) }

    // Cantar simulat: citirea coboara treptat spre valoarea demo, apoi devine stabila.
    LaunchedEffect(Unit) {
        // Each step sets citire to (6 - it) * 0.011 + demo. For example, it=0 gives 0.800, it=6
        // gives 0.734 and it=11 gives 0.679, so the reading passes demo and ends below it. The
        // twelve 120 ms delays take about 1.44 s.
        repeat(12) {
            delay(120)
            citire = (6 - it) * 0.011 + demo
        }
        // This step sets the reading back to exactly demo before stable turns true, so what the
        // operator copies is demo.
        citire = demo
        stabil = true
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Primul buton copiaza citirea in casuta, al doilea trimite valoarea.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // This button is enabled only after the reading is stable. Locale.US makes the
                // separator a dot, e.g. "0.734", which valoare accepts. It also clears the
                // hand-typed flag.
                TextButton(
                    onClick = {
                        cantitate = String.format(Locale.US, "%.3f", citire)
                        manual = false
                    },
                    enabled = stabil,
                ) {
                    Text("Preia de pe cantar")
                }
                // The button is enabled only while the field parses to an accepted weight. A click
                // only passes the value to onConfirm; nothing here closes the dialog.
                TextButton(
                    onClick = { valoare(cantitate)?.let(onConfirm) },
                    enabled = valoare(cantitate) != null,
                ) {
                    Text("Adaugă")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anulează") } },
        title = { Text("Cântărire") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The colour switches from onSurfaceVariant to onSurface once the reading is
                // stable.
                Text(
                    "${String.format(Locale.US, "%.3f", citire)} kg",
                    style = MaterialTheme.typography.displaySmall,
                    fontFamily = FontFamily.Monospace,
                    color = if (stabil) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                ) {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        if (stabil) "Cântar simulat · citire stabilă" else "Cântar simulat · se stabilizează…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "Niciun cântar conectat. Cifra de mai sus vine dintr-un simulator, până la legarea driverului.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 6.dp),
                )

                // The filter lets repeated separators through, so "1.2,3" becomes "1.2.3". valoare
                // rejects that and the add button stays disabled. Eight characters fit "9999.999".
                OutlinedTextField(
                    value = cantitate,
                    onValueChange = { v ->
                        // Doar cifre si separatori zecimali, cel mult 8 caractere.
                        cantitate = v.filter { it.isDigit() || it == '.' || it == ',' }.take(8)
                        manual = true
                    },
                    label = { Text("Cantitate (kg)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                )
                // The hint shows whether the field holds a typed value or one copied with Preia.
                Text(
                    if (manual) "Valoare scrisă de mână." else "„Preia” copiază aici greutatea de pe cântar.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        },
    )
}

/**
 * A comma becomes a dot before parsing, so "1,250" gives 1.25. Zero, negative values, unparsable
 * text and values of 10000 or more give null.
 */
private fun valoare(text: String): Double? =
    text.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && Math.abs(it) < 10_000 }
