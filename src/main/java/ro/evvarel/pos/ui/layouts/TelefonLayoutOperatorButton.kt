/*
 * Button whose label and action depend on whether state.operator is set: with an operator it calls
 * onLogout, without one it calls onSettings. Both branches clear arataOperator before the action,
 * so what that flag shows closes either way.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.ui.PosActions

internal class TelefonLayoutOperatorButton(private val state: PosUiState, private val actions: PosActions, private val arataOperator: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Checked on every recomposition, so the button switches to settings as soon as operator
        // becomes null.
        if (state.operator != null) {
            TextButton(
                onClick = {
                    arataOperator.value = false
                    actions.onLogout()
                },
                content = ContinutButoaneTelefon.textDeconecteaza
            )
        } else {
            TextButton(
                onClick = {
                    arataOperator.value = false
                    actions.onSettings()
                },
                content = ContinutButoaneTelefon.textSetari
            )
        }
    }
}
