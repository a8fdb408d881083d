/*
 * Shows the error line for a code that has no catalog entry, putting the given code into a fixed
 * Romanian message as it stands.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MissingCodeText(private val cod: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Codul $cod nu e în catalog. Verifică-l sau adaugă produsul.",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
