/*
 * Captures the configuration, the register-operation state, three actions, a two-argument handler
 * and a MutableState. It uses them to fill a lazy list through settingsScreenLambda33 whenever it
 * is given a LazyListScope.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ro.evvarel.pos.OperatieCasaState
import ro.evvarel.pos.config.PosConfig

class SettingsScreenKtExternalSyntheticLambda33(
    @JvmField val config: PosConfig,
    @JvmField val operatieCasaState: OperatieCasaState,
    @JvmField val action1: Function0<*>,
    @JvmField val action2: Function0<*>,
    @JvmField val biHandler: Function2<*, *, *>,
    @JvmField val action3: Function0<*>,
    @JvmField val state: MutableState<*>) : Function1<Any?, Any?> {
    /**
     * The same MutableState instance goes out on every call, so any writes made during one call
     * are seen by later calls.
     */
    override fun invoke(p0: Any?): Any? {
        return settingsScreenLambda33(this.config, this.operatieCasaState, this.action1, this.action2, this.biHandler, this.action3, this.state, p0 as LazyListScope)
    }
}
