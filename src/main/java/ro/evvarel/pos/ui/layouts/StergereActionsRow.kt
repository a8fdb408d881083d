/*
 * Shows two text buttons in a row that work on flags shared with the other buttons. The first only
 * sets alegeStergerea to false. The second also ends modStergere, then either raises
 * confirmaGolirea or calls actions.onClear, depending on config.stergereLockata.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.ui.PosActions

@Composable
internal fun StergereActionsRow(
    config: PosConfig,
    actions: PosActions,
    alegeStergerea: MutableState<Boolean>,
    modStergere: MutableState<Boolean>,
    confirmaGolirea: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(
            onClick = remember { { alegeStergerea.value = false } },
            content = ContinutButoaneTelefon.textRenunta,
        )
        // The handler is keyed on config and actions, so a new config or actions object gets a
        // fresh lambda.
        TextButton(
            onClick =
                remember(config, actions) {
                    {
                        // Both flags are reset before either branch, so the choice and the
                        // selection mode close in every case.
                        alegeStergerea.value = false
                        modStergere.value = false
                        // A locked clear has to be confirmed first
                        if (config.stergereLockata) {
                            confirmaGolirea.value = true
                        } else {
                            actions.onClear()
                        }
                    }
                },
            content = ContinutButoaneTelefon.textGolesteTot,
        )
    }
}
