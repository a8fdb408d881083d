/*
 * Renders the grid-position field of the product form and writes what the user types straight into
 * the shared form state. The value is kept as text, so it is not turned into a number in this
 * file.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ColumnScope.afisarePage(
        stare: ProductFormState,
        ) {
    OutlinedTextField(
        value = stare.pozitie,
        onValueChange = { stare.pozitie = it.filter { c -> c.isDigit() }.take(5) },
        label = { Text("Poziţie în grilă") },
        supportingText = {
            Text("Las-o 0 ca să fie pus după ultimul produs, la capăt.",
                 color = MaterialTheme.colorScheme.outline)
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
        shape = PosField.shape,
        colors = PosField.colors(),
                      )
}
