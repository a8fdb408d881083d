/*
 * Labels the Bluetooth action from a shared permission flag.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FiscalCardBluetoothLabel(
    private val hasBluetoothPermission: MutableState<Boolean>,
) {
    /**
     * Callable only inside a RowScope; reading the flag here recomposes the text whenever it
     * changes.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(if (hasBluetoothPermission.value) "Caută dispozitive" else "Permite Bluetooth")
    }
}
