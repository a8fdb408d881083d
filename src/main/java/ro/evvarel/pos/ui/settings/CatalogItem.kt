/*
 * Wraps CatalogCard as a lazy list item, forwarding the config, its update callback, three
 * navigation callbacks and the gestiuneDisponibila flag unchanged, with no logic of its own.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.config.PosConfig

/** Card-ul de catalog din setări. */
internal class CatalogItem(
    private val config: PosConfig,
    private val onChange: ((PosConfig) -> PosConfig) -> Unit,
    private val onOpenProducts: () -> Unit,
    private val onOpenCategories: () -> Unit,
    private val onOpenVat: () -> Unit,
    private val gestiuneDisponibila: Boolean,
) {
    /**
     * Same LazyItemScope extension shape as AspectItem, so it renders inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        CatalogCard(
            config = config,
            onChange = onChange,
            onOpenProducts = onOpenProducts,
            onOpenCategories = onOpenCategories,
            onOpenVat = onOpenVat,
            gestiuneDisponibila = gestiuneDisponibila,
        )
    }
}
