/*
 * Composable cart header action driven by two flags shared with its owner: in delete mode it shows
 * a done button that ends the mode, otherwise a trash icon that opens the choice of lines to
 * delete.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color.Companion.Red
import ro.evvarel.pos.PosUiState

/**
 * Cart header action: leaves delete mode when it is on, otherwise asks which lines to delete.
 */
internal class ClassicGridCartDeleteButton(
    private val state: PosUiState,
    private val modStergere: MutableState<Boolean>,
    private val alegeStergerea: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (modStergere.value) {
        TextButton(
            onClick = { modStergere.value = false }
        ) {
            Text("Gata")
        }
        } else {
        // The icon is disabled while the cart has no lines, so this button cannot open the choice
        // for an empty cart.
        IconButton(
            onClick = { alegeStergerea.value = true },
            enabled = state.lines.isNotEmpty()
        ) {
            Text(text = "🗑",  color = Red)
        }
        }
    }
}
