/*
 * Packages both the print configuration and the POS configuration, each with its own change
 * callback, as a composable function value that a lazy list can use as item content.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.tiparire.ConfigTiparire

/** Lazy list item content that shows [CardNota]. */
internal class SectionImprimanteNotaItem(
    private val cfg: ConfigTiparire,
    private val onCfg: (ConfigTiparire) -> Unit,
    private val config: PosConfig,
    private val onChange: (transform: (PosConfig) -> PosConfig) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The scope is unused; onChange passes a transform of PosConfig rather than a new value, and
     * CardNota receives it as is.
     */
    @Composable override fun invoke(scope: LazyItemScope) {
        CardNota(cfg, onCfg, config, onChange)
    }
}
