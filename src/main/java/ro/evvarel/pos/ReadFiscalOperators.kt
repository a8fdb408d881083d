/*
 * Binds no-argument PosViewModel.readFiscalOperators to a receiver; every invoke casts it to
 * PosViewModel, so a receiver of another type fails at call time.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class ReadFiscalOperators(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "readFiscalOperators", "readFiscalOperators()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).readFiscalOperators()
    }
}
