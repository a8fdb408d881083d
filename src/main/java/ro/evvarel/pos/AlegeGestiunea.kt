/*
 * Binds PosViewModel.alegeGestiunea as a one-argument function; each invoke casts the stored
 * receiver to PosViewModel and passes the Gestiune straight through.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.net.Gestiune

@Suppress("FunctionName")
private class AlegeGestiunea(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "alegeGestiunea", "alegeGestiunea(Lro/evvarel/pos/net/Gestiune;)V", 0),
    Function1<Gestiune, Any?> {
    override fun invoke(p1: Gestiune) {
        (receiver as PosViewModel).alegeGestiunea(p1)
    }
}
