/*
 * Switches between two buttons driven by shared flags: while modStergere is set, a text button
 * clears it; otherwise an icon button sets alegeStergerea.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ro.evvarel.pos.PosUiState

@Composable
internal fun SelectieStergereButton(
    state: PosUiState,
    modStergere: MutableState<Boolean>,
    alegeStergerea: MutableState<Boolean>,
) {
    if (modStergere.value) {
        TextButton(
            onClick = remember { { modStergere.value = false } },
            content = ContinutButoaneTelefon.textGata,
        )
    } else {
        // With no lines in state there is nothing to clear, so this button stays disabled.
        IconButton(
            onClick = remember { { alegeStergerea.value = true } },
            enabled = state.lines.isNotEmpty(),
            content = ContinutButoaneTelefon.iconGolesteBon,
        )
    }
}
