/*
 * Binds no-argument PosViewModel.trimiteComanda to a receiver; every invoke casts that receiver to
 * PosViewModel before making the call.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class TrimiteComanda(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "trimiteComanda", "trimiteComanda()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).trimiteComanda()
    }
}
