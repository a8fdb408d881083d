/*
 * Button that first clears arataCasa to hide what that flag shows, then calls
 * actions.onReconecteazaCasa, using the ContinutButoaneTelefon.textReconecteaza label.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ro.evvarel.pos.ui.PosActions

internal class TelefonLayoutArataCasaButton(private val actions: PosActions, private val arataCasa: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                arataCasa.value = false
                actions.onReconecteazaCasa()
            },
            content = ContinutButoaneTelefon.textReconecteaza
        )
    }
}
