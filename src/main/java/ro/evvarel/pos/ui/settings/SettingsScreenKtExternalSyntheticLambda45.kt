/*
 * Stores the inputs of a settings composable: the configuration, three value handlers, five
 * actions, a count, a list, a modifier and three mask words. When invoked with a Composer and an
 * Int change mask, it passes all of them to settingsScreenLambda45.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ro.evvarel.pos.config.PosConfig

class SettingsScreenKtExternalSyntheticLambda45(
    @JvmField val config: PosConfig,
    @JvmField val handler1: Function1<*, *>,
    @JvmField val action1: Function0<*>,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val action4: Function0<*>,
    @JvmField val handler2: Function1<*, *>,
    @JvmField val count: Int,
    @JvmField val items: List<*>,
    @JvmField val handler3: Function1<*, *>,
    @JvmField val action5: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int) : Function2<Any?, Any?, Any?> {
    /**
     * A non-Composer p0 or a p1 that is not a boxed Int throws ClassCastException before anything
     * is drawn.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return settingsScreenLambda45(this.config, this.handler1, this.action1, this.action2, this.action3, this.action4, this.handler2, this.count, this.items, this.handler3, this.action5, this.modifier, this.changed, this.changed1, this.defaults, p0 as Composer, p1 as Int)
    }
}
