/*
 * Binds no-argument PosViewModel.pairWithServer to a receiver; every invoke casts that receiver to
 * PosViewModel before calling the method.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class PairWithServer(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "pairWithServer", "pairWithServer()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).pairWithServer()
    }
}
