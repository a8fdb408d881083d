/*
 * Lazy-list item wrapper that forwards the config, its change callback and the per-printer test
 * callback to CardImprimante.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Imprimanta

@Composable
private fun LazyItemScope.ImprimanteCardItem(
    cfg: ConfigTiparire,
    onCfg: (ConfigTiparire) -> Unit,
    onTest: (Imprimanta) -> Unit,
) {
    CardImprimante(cfg, onCfg, onTest)
}
