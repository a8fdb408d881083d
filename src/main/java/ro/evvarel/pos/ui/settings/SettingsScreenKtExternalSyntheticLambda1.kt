/*
 * Holds a settings configuration, one value handler, three actions, a flag, a modifier and the
 * change and default masks. Once a Composer and change mask are supplied, it replays all of them
 * into settingsScreenLambda1.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ro.evvarel.pos.config.PosConfig

class SettingsScreenKtExternalSyntheticLambda1(
    @JvmField val config: PosConfig,
    @JvmField val handler: Function1<*, *>,
    @JvmField val action1: Function0<*>,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val flag: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val changed: Int,
    @JvmField val defaults: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        // p1 is cast straight to Int, so callers must pass a boxed Int; any other Number type
        // throws ClassCastException.
        return settingsScreenLambda1(this.config, this.handler, this.action1, this.action2, this.action3, this.flag, this.modifier, this.changed, this.defaults, p0 as Composer, p1 as Int)
    }
}
