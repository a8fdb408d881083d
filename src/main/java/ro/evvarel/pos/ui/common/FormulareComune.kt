package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.core.Money

// Bucățile comune ale formularelor de setări și de catalog.

/** Forma și culorile comune ale câmpurilor de text. */
object PosField {
    val shape: Shape get() = FormaButon

    @Composable
    fun colors(): TextFieldColors = OutlinedTextFieldDefaults.colors()
}

/** Coloana unui formular: margini laterale și spațiu între secțiuni. */
@Composable
fun FormColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), content = content)

/** Câmpuri așezate unul lângă altul. */
@Composable
fun FormRow(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top, content = content)

/** O secțiune de formular: titlu, explicație opțională, apoi câmpurile. */
@Composable
fun FormSection(title: String, help: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        help?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        content()
    }
}

/** Rând cu eticheta (și explicația) în stânga și comutatorul în dreapta. */
@Composable
fun SwitchRow(label: String, supporting: String? = null, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            supporting?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** Câmp de text pe un rând; [numericOnly] lasă doar cifre. */
@Composable
fun TextRow(label: String, value: String, numericOnly: Boolean = false, help: String? = null, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(if (numericOnly) it.filter(Char::isDigit) else it) },
        label = { Text(label) },
        supportingText = help?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = if (numericOnly) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        shape = PosField.shape,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
}

/** Bara stării casei de marcat; [motivIndisponibila] înlocuiește descrierea când există. */
@Composable
fun StatusBar(starea: StareCasaRail, motivIndisponibila: String?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(onClick = onClick, modifier = modifier, shape = FormaButon, color = starea.fundal(), contentColor = starea.continut()) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(starea.icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(motivIndisponibila ?: starea.descriere, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Intrare sau ieșire de numerar din sertar: sensul și suma. */
@Composable
fun CashInOutDialog(visible: Boolean, onDismiss: () -> Unit, onConfirm: (Pair<Boolean, Money>) -> Unit) {
    if (!visible) return
    var intrare by remember { mutableStateOf(true) }
    var text by remember { mutableStateOf("") }
    val suma = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Încasare / Depunere") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    listOf(true to "Intrare numerar", false to "Ieșire numerar").forEachIndexed { i, (sens, eticheta) ->
                        SegmentedButton(selected = intrare == sens, onClick = { intrare = sens },
                            shape = SegmentedButtonDefaults.itemShape(i, 2), label = { Text(eticheta) })
                    }
                }
                OutlinedTextField(text, { text = it }, label = { Text("Sumă") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { PosButton({ suma?.let { onConfirm(intrare to Money.of(it)) } }, enabled = suma != null) { Text("Confirmă") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Renunță") } },
    )
}
