/*
 * Holds the configuration, a value handler, three actions and a flag. When given a LazyListScope,
 * it passes them with that scope to settingsScreenLambda50 to add items to a lazy list.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import ro.evvarel.pos.config.PosConfig

class SettingsScreenKtExternalSyntheticLambda50(
    @JvmField val config: PosConfig,
    @JvmField val handler: Function1<*, *>,
    @JvmField val action1: Function0<*>,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val flag: Boolean) : Function1<Any?, Any?> {
    /**
     * A p0 that is not a LazyListScope throws ClassCastException here.
     */
    override fun invoke(p0: Any?): Any? {
        return settingsScreenLambda50(this.config, this.handler, this.action1, this.action2, this.action3, this.flag, p0 as LazyListScope)
    }
}
