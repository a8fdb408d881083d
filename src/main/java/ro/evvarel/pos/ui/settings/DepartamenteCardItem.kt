/*
 * Lazy-list item wrapper that hands the config and its change callback unchanged to
 * CardDepartamente.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.tiparire.ConfigTiparire

@Composable
private fun LazyItemScope.DepartamenteCardItem(
    cfg: ConfigTiparire,
    onCfg: (ConfigTiparire) -> Unit,
) {
    CardDepartamente(cfg, onCfg)
}
