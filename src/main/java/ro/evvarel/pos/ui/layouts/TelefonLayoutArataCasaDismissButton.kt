/*
 * Button that only sets arataCasa to false; unlike TelefonLayoutArataCasaButton it calls no
 * action, so it just closes.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TelefonLayoutArataCasaDismissButton(
    private val arataCasa: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { arataCasa.value = false },
            content = ContinutButoaneTelefon.textInchide
        )
    }
}
