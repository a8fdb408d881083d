/*
 * Renders the two buttons of the clear dialog: one only closes it, the other empties the whole
 * list. Both buttons close the dialog by setting alegeStergerea to false. The clearing button also
 * turns off the removal mode through modStergere, then either raises confirmaGolirea or calls
 * actions.onClear directly.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.ui.PosActions

internal class ClassicGridLayoutClearDialogContent(
    private val config: PosConfig,
    private val actions: PosActions,
    private val alegeStergerea: MutableState<Boolean>,
    private val modStergere: MutableState<Boolean>,
    private val confirmaGolirea: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row {
            TextButton(
                onClick = { alegeStergerea.value = false },
                content = ContinutButoaneGrila.textRenunta,
            )
            // Both flags are reset before the branch, so the dialog and the removal mode close
            // whichever path follows.
            TextButton(
                onClick = {
                alegeStergerea.value = false
                modStergere.value = false
                // A locked clear asks for confirmation before emptying the cart
                if (config.stergereLockata) confirmaGolirea.value = true else actions.onClear()
            },
                content = ContinutButoaneGrila.textStergeTotaLista,
            )
        }
    }
}
