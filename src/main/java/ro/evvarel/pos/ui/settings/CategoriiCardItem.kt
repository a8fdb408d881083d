/*
 * Lazy-list item wrapper that forwards the config, its change callback and the category list
 * unchanged to CardCategorii.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.tiparire.ConfigTiparire

@Composable
private fun LazyItemScope.CategoriiCardItem(
    cfg: ConfigTiparire,
    onCfg: (ConfigTiparire) -> Unit,
    categorii: List<Category>,
) {
    CardCategorii(cfg, onCfg, categorii)
}
