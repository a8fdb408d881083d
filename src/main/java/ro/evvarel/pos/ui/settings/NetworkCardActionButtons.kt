/*
 * Renders the network card's pairing and API-test buttons, both enabled only when the API settings
 * report configured.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.evvarel.pos.net.ApiSettings
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton

internal class NetworkCardActionButtons(
    private val onPair: () -> Unit,
    private val api: ApiSettings,
    private val onTestApi: () -> Unit,
) {
    /**
     * Emits two buttons with no container, so their arrangement comes from the caller's layout.
     */
    @Composable
    operator fun invoke() {
        PosButton(onPair, enabled = api.configured) {
            Text("Asociere")
        }
        PosOutlinedButton(onTestApi, enabled = api.configured) {
            Text("Testează API")
        }
    }
}
