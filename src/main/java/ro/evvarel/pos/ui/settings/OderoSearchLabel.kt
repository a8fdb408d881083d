/*
 * Labels the Odero search button from a shared searching flag.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OderoSearchLabel(
    private val cauta: MutableState<Boolean>,
) {
    /**
     * Reading cauta here recomposes the text when a search starts or finishes.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(if (cauta.value) "Caut în rețea…" else "Caută casa în rețea")
    }
}
