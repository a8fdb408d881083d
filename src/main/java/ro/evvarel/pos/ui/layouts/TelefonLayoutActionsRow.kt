/*
 * Draws the header controls of the open receipt on phone: a clear-or-done toggle and a close
 * button. It only flips the caller's MutableState flags and reads `state.lines` to enable
 * clearing, so nothing is removed or closed here directly.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import ro.evvarel.pos.PosUiState

@Composable
fun TelefonLayoutActionsRow(
    state: PosUiState,
    modStergere: MutableState<Boolean>,
    alegeStergerea: MutableState<Boolean>,
    bonDeschis: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While delete mode is on, the clear icon is replaced by "Gata", which only turns delete
        // mode off.
        if (modStergere.value) {
            TextButton(onClick = { modStergere.value = false }) { Text("Gata") }
        } else {
            // This only raises `alegeStergerea`, so whoever watches that flag does the clearing.
            // The button is disabled on an empty receipt.
            IconButton(onClick = { alegeStergerea.value = true }, enabled = state.lines.isNotEmpty()) {
                Icon(Icons.Filled.DeleteSweep, contentDescription = "Golește bonul")
            }
        }
        // Close only sets `bonDeschis` to false and leaves `state.lines` untouched.
        IconButton(onClick = { bonDeschis.value = false }) {
            Icon(Icons.Filled.Close, contentDescription = "Închide bonul")
        }
    }
}
