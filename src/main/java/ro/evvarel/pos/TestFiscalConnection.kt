/*
 * Binds no-argument PosViewModel.testFiscalConnection to a receiver; every invoke casts that
 * receiver to PosViewModel and calls the method.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class TestFiscalConnection(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "testFiscalConnection", "testFiscalConnection()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).testFiscalConnection()
    }
}
