/*
 * Composable button that hides the cash register dialog through the shared flag and asks the
 * actions to reconnect the register.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ro.evvarel.pos.ui.PosActions

/**
 * Closes the cash register dialog and reconnects the register.
 */
internal class ClassicGridCartConfirmButton(
    private val actions: PosActions,
    private val arataCasa: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
            arataCasa.value = false
            actions.onReconecteazaCasa()
        }
        ) {
            Text("Reconectează casa")
        }
    }
}
