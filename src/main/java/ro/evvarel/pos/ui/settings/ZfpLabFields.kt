/*
 * Edits how the server reaches the cash register, either over the network (IP, port, password) or
 * over a serial COM port (port number, baud). The settings string is parsed into ParametriZfp, and
 * each field edit copies the parsed value with one field replaced and serializes it with sir()
 * before passing it to onChange. The caller holds the state, and a footer shows the serialized
 * string for the current values.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.ui.common.SelectField

/** Legătura serverului cu casa: Retea (IP/Port/Parola) / Serial (Port COM/Baud). */
@Composable
fun LegaturaServerCasa(settings: String, onChange: (String) -> Unit) {
    // Keyed on settings, so it parses again only when the caller passes back a new string after an
    // edit.
    val p = remember(settings) { ParametriZfp.din(settings) }
    SelectField(
        label = "Legătura serverului cu casa",
        value = p.prinRetea,
        options = listOf(false, true),
        labelOf = { if (it) "Rețea" else "Serial (COM)" },
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) { onChange(p.copy(prinRetea = it).sir()) }
    // Only the fields for the chosen mode are shown, but copy keeps the other mode's values in p.
    if (p.prinRetea) {
        // IP și Port pe același rând
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(2f)) {
                TextRow("IP-ul casei", p.ip, onValueChange = { onChange(p.copy(ip = it.trim()).sir()) })
            }
            Column(modifier = Modifier.weight(1f)) {
                // A port of zero or less shows as an empty box, and clearing the box or typing
                // non-digits stores 0; for example, erasing "4999" gives 0.
                TextRow("Port", p.port.takeIf { it > 0 }?.toString().orEmpty(),
                    onValueChange = { onChange(p.copy(port = it.toIntOrNull() ?: 0).sir()) },
                    numericOnly = true)
            }
        }
        // Trimming on every keystroke means leading or trailing spaces can never be entered.
        TextRow("Parola aparatului", p.parola, onValueChange = { onChange(p.copy(parola = it.trim()).sir()) })
    } else {
        // Portul COM și viteza pe același rând
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The digits are taken from the label, so "COM3" becomes 3; if none parse, the current
            // port is kept.
            DropdownSelectField(
                label = "Port serial",
                value = "COM${p.com}",
                options = ParametriZfp.PORTURI_COM.map { "COM$it" },
                modifier = Modifier.weight(1f),
                onValueChange = { onChange(p.copy(com = it.filter(Char::isDigit).toIntOrNull() ?: p.com).sir()) },
            )
            // Unparseable input falls back to BAUD_IMPLICIT, not to the current baud.
            DropdownSelectField(
                label = "Viteză (baud)",
                value = p.baud.toString(),
                options = ParametriZfp.BAUD_UZUALE.map(Int::toString),
                modifier = Modifier.weight(1f),
                onValueChange = { onChange(p.copy(baud = it.toIntOrNull() ?: ParametriZfp.BAUD_IMPLICIT).sir()) },
            )
        }
    }
    Text("Se trimite ca Settings(${p.sir()})", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
}
