/*
 * Closes the alegeStergerea choice and turns on modStergere in one click. While modStergere is on,
 * SelectieStergereButton shows its text button that ends the mode.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun StergereModButton(
    alegeStergerea: MutableState<Boolean>,
    modStergere: MutableState<Boolean>,
) {
    TextButton(
        onClick = remember {
            {
                alegeStergerea.value = false
                modStergere.value = true
            }
        },
        content = ContinutButoaneTelefon.textAlegeProduse,
    )
}
