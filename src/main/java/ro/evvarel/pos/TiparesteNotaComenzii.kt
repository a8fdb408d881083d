/*
 * Binds no-argument PosViewModel.tiparesteNotaComenzii to a receiver; invoke casts that receiver
 * to PosViewModel each time and calls through.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class TiparesteNotaComenzii(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "tiparesteNotaComenzii", "tiparesteNotaComenzii()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).tiparesteNotaComenzii()
    }
}
