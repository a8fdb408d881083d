/*
 * Builds the quantity row: a stepper bound to cantitate, plus icon buttons that toggle the
 * on-screen keyboard flag and raise the weighing flag. The caller passes in every piece of state
 * as a MutableState, so a change made here recomposes whatever reads those states. The customer
 * button appears only when config.customersEnabled is true.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Scale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.ui.common.PosIconButton
import ro.evvarel.pos.ui.common.QuantityStepper

internal class QuantityRowContent(
    private val config: PosConfig,
    private val cantitate: MutableState<Qty>,
    private val tastaturaProprie: MutableState<Boolean>,
    private val cantareste: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The stepper shows the current Qty and writes every change straight back into the
            // shared state.
            QuantityStepper(
                cantitate = cantitate.value,
                onCantitateChange = { cantitate.value = it },
            )

            PosIconButton(
                icon = Icons.Default.Keyboard,
                contentDescription =
                    if (tastaturaProprie.value) "Închide tastatura" else "Deschide tastatura",
                onClick = { tastaturaProprie.value = !tastaturaProprie.value },
                selected = tastaturaProprie.value,
            )

            PosIconButton(
                icon = Icons.Default.Scale,
                contentDescription = "Cântărește",
                onClick = { cantareste.value = true },
            )

            if (config.customersEnabled) {
                PosIconButton(icon = Icons.Default.Person, contentDescription = "Client", onClick = { })
            }
        }
    }
}
