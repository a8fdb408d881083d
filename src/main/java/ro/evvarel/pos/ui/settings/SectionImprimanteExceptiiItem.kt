/*
 * Packages the print configuration, its change callback and the product list as a composable
 * function value that a lazy list can use as item content.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.tiparire.ConfigTiparire

/** Lazy list item content that shows [CardExceptii]. */
internal class SectionImprimanteExceptiiItem(
    private val cfg: ConfigTiparire,
    private val onCfg: (ConfigTiparire) -> Unit,
    private val produse: List<Product>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The scope is ignored; each call renders CardExceptii with the values fixed at construction,
     * so changed values need a new instance.
     */
    @Composable override fun invoke(scope: LazyItemScope) {
        CardExceptii(cfg, onCfg, produse)
    }
}
