/*
 * Composable cancel button that closes the cash register dialog by clearing the flag it shares
 * with its owner.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Closes the cash register dialog without doing anything else.
 */
internal class ClassicGridCartCancelButton(
    private val arataCasa: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Only the flag changes; no register action is called.
        TextButton(onClick = { arataCasa.value = false }) { Text("Renunță") }
    }
}
