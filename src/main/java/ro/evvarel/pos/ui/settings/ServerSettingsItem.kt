/*
 * Places the server section in a lazy list by forwarding the held config, pending-sales count,
 * gestiuni list and every callback unchanged to NetworkCard. Because all of these are constructor
 * vals, showing a new count or list needs a new ServerSettingsItem.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.net.Gestiune

// Server section item: shows the network card with all its callbacks.
class ServerSettingsItem(
    private val config: PosConfig,
    private val onChange: ((PosConfig) -> PosConfig) -> Unit,
    private val onSyncCatalog: () -> Unit,
    private val onFlushOutbox: () -> Unit,
    private val onPair: () -> Unit,
    private val onTestApi: () -> Unit,
    private val onPasteCode: (String) -> Boolean,
    private val pendingSales: Int,
    private val gestiuni: List<Gestiune>,
    private val onAlegeGestiunea: (Gestiune) -> Unit,
    private val onSincronizeazaFirma: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Each argument is passed by name under the same name, so a new NetworkCard parameter must
        // also be added to the constructor here.
        NetworkCard(
            config = config,
            onChange = onChange,
            onSyncCatalog = onSyncCatalog,
            onFlushOutbox = onFlushOutbox,
            onPair = onPair,
            onTestApi = onTestApi,
            onPasteCode = onPasteCode,
            pendingSales = pendingSales,
            gestiuni = gestiuni,
            onAlegeGestiunea = onAlegeGestiunea,
            onSincronizeazaFirma = onSincronizeazaFirma,
        )
    }
}
