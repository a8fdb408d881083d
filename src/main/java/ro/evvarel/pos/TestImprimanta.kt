/*
 * Binds PosViewModel.testImprimanta as a one-argument function; invoke casts the receiver to
 * PosViewModel and passes the chosen Imprimanta straight through to the method unchanged.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.tiparire.Imprimanta

@Suppress("FunctionName")
private class TestImprimanta(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "testImprimanta", "testImprimanta(Lro/evvarel/pos/tiparire/Imprimanta;)V", 0),
    Function1<Imprimanta, Any?> {
    override fun invoke(p1: Imprimanta) {
        (receiver as PosViewModel).testImprimanta(p1)
    }
}
