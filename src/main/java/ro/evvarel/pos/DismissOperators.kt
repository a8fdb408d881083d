/*
 * Binds no-argument PosViewModel.dismissOperators to a receiver; every invoke casts that receiver
 * to PosViewModel and then makes the call.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class DismissOperators(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "dismissOperators", "dismissOperators()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).dismissOperators()
    }
}
