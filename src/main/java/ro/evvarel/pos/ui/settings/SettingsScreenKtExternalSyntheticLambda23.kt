/*
 * Bundles the full input set of a large settings composable and forwards it on demand. The inputs
 * are the configuration, operator and register-operation state, the room plan, the print
 * configuration, three lists, several flags, many callbacks and six mask words. Nothing is
 * computed here. When invoked with a Composer and an Int mask, settingsScreenLambda23 receives
 * every captured value plus those two arguments.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ro.evvarel.pos.OperatieCasaState
import ro.evvarel.pos.OperatorsUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.sala.PlanSala
import ro.evvarel.pos.tiparire.ConfigTiparire

class SettingsScreenKtExternalSyntheticLambda23(
    @JvmField val config: PosConfig,
    @JvmField val handler1: Function1<*, *>,
    @JvmField val action1: Function0<*>,
    @JvmField val modifier: Modifier,
    @JvmField val action2: Function0<*>,
    @JvmField val action3: Function0<*>,
    @JvmField val action4: Function0<*>,
    @JvmField val action5: Function0<*>,
    @JvmField val action6: Function0<*>,
    @JvmField val action7: Function0<*>,
    @JvmField val handler2: Function1<*, *>,
    @JvmField val count: Int,
    @JvmField val flag1: Boolean,
    @JvmField val operatorsState: OperatorsUiState,
    @JvmField val action8: Function0<*>,
    @JvmField val action9: Function0<*>,
    @JvmField val action10: Function0<*>,
    @JvmField val action11: Function0<*>,
    @JvmField val action12: Function0<*>,
    @JvmField val items1: List<*>,
    @JvmField val items2: List<*>,
    @JvmField val flag2: Boolean,
    @JvmField val flag3: Boolean,
    @JvmField val items3: List<*>,
    @JvmField val handler3: Function1<*, *>,
    @JvmField val action13: Function0<*>,
    @JvmField val planSala: PlanSala,
    @JvmField val handler4: Function1<*, *>,
    @JvmField val operatieCasaState: OperatieCasaState,
    @JvmField val action14: Function0<*>,
    @JvmField val action15: Function0<*>,
    @JvmField val biHandler: Function2<*, *, *>,
    @JvmField val action16: Function0<*>,
    @JvmField val configTiparire: ConfigTiparire,
    @JvmField val handler5: Function1<*, *>,
    @JvmField val handler6: Function1<*, *>,
    @JvmField val changed: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val changed3: Int,
    @JvmField val defaults: Int,
    @JvmField val defaults1: Int) : Function2<Any?, Any?, Any?> {
    // The call lists the fields in constructor order, and settingsScreenLambda23 receives them by
    // position. Swapping two entries of the same star-projected type, such as two Function0
    // actions, still compiles but wires the wrong callback.
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return settingsScreenLambda23(this.config, this.handler1, this.action1, this.modifier, this.action2, this.action3, this.action4, this.action5, this.action6, this.action7, this.handler2, this.count, this.flag1, this.operatorsState, this.action8, this.action9, this.action10, this.action11, this.action12, this.items1, this.items2, this.flag2, this.flag3, this.items3, this.handler3, this.action13, this.planSala, this.handler4, this.operatieCasaState, this.action14, this.action15, this.biHandler, this.action16, this.configTiparire, this.handler5, this.handler6, this.changed, this.changed1, this.changed2, this.changed3, this.defaults, this.defaults1, p0 as Composer, p1 as Int)
    }
}
