/*
 * Binds PosViewModel.selectCategory as a one-argument function; invoke casts the receiver to
 * PosViewModel and forwards the non-null String unchanged.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class SelectCategory(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "selectCategory", "selectCategory(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as PosViewModel).selectCategory(p1)
    }
}
