/*
 * Binds no-argument PosViewModel.testApiConnection to a receiver; invoke casts that receiver to
 * PosViewModel and calls the method.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class TestApiConnection(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "testApiConnection", "testApiConnection()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).testApiConnection()
    }
}
