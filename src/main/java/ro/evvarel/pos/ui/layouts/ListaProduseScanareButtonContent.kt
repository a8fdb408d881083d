/*
 * Labels a button with "Gata · " followed by articoleText for the number of lines in the state,
 * kept to one line.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.evvarel.pos.PosUiState

@Composable
fun RowScope.ListaProduseScanareButtonContent(state: PosUiState) {
    Text("Gata · ${articoleText(state.lines.size)}", maxLines = 1)
}
