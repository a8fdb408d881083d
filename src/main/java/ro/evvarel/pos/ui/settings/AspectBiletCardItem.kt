/*
 * Lazy-list item wrapper that passes the config and its change callback unchanged to
 * CardAspectBilet.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.tiparire.ConfigTiparire

@Composable
private fun LazyItemScope.AspectBiletCardItem(
    cfg: ConfigTiparire,
    onCfg: (ConfigTiparire) -> Unit,
) {
    CardAspectBilet(cfg, onCfg)
}
