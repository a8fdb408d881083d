/*
 * Binds PosViewModel.setBacsis as a one-argument function whose parameter is nullable, so invoke
 * forwards null as-is after casting the receiver.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.data.Bacsis

@Suppress("FunctionName")
private class SetBacsis(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "setBacsis", "setBacsis(Lro/evvarel/pos/data/Bacsis;)V", 0),
    Function1<Bacsis?, Any?> {
    override fun invoke(p1: Bacsis?) {
        (receiver as PosViewModel).setBacsis(p1)
    }
}
