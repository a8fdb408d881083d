/*
 * Wraps the fiscal card's test button, which runs the given callback on each click.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.evvarel.pos.ui.common.PosButton

internal class FiscalCardTestButton(
    private val onTest: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        PosButton(onTest) {
            Text("Testează")
        }
    }
}
