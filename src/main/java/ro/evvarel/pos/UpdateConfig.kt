/*
 * Binds PosViewModel.updateConfig as a one-argument function taking a PosConfig-to-PosConfig
 * transform, which invoke passes on without calling it itself.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.config.PosConfig

@Suppress("FunctionName")
private class UpdateConfig(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "updateConfig", "updateConfig(Lkotlin/jvm/functions/Function1;)V", 0),
    Function1<Function1<PosConfig, PosConfig>, Unit> {
    override fun invoke(p1: Function1<PosConfig, PosConfig>) {
        (receiver as PosViewModel).updateConfig(p1)
    }
}
