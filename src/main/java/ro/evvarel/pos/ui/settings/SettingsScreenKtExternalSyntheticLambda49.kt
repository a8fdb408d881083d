/*
 * Captures a configuration, one value handler, six actions, a two-argument handler, the
 * register-operation state, a modifier and three mask words. When invoked with a Composer and an
 * Int change mask, it calls settingsScreenLambda49 with all of them.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ro.evvarel.pos.OperatieCasaState
import ro.evvarel.pos.config.PosConfig

class SettingsScreenKtExternalSyntheticLambda49(
    @JvmField val config: PosConfig,
    @JvmField val handler: Function1<*, *>,
    @JvmField val action1: Function0<*>,
    @JvmField val action2: Function0<*>,
    @JvmField val operatieCasaState: OperatieCasaState,
    @JvmField val action3: Function0<*>,
    @JvmField val action4: Function0<*>,
    @JvmField val biHandler: Function2<*, *, *>,
    @JvmField val action5: Function0<*>,
    @JvmField val action6: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The arguments follow the constructor order exactly. changed and changed1 travel as separate
     * words, and defaults follows them, ahead of the Composer and the runtime mask.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return settingsScreenLambda49(this.config, this.handler, this.action1, this.action2, this.operatieCasaState, this.action3, this.action4, this.biHandler, this.action5, this.action6, this.modifier, this.changed, this.changed1, this.defaults, p0 as Composer, p1 as Int)
    }
}
