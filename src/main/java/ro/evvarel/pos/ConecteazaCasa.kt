/*
 * Binds no-argument PosViewModel.conecteazaCasa to a receiver that is cast on each invoke, so a
 * receiver of another type fails only when called.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class ConecteazaCasa(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "conecteazaCasa", "conecteazaCasa()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).conecteazaCasa()
    }
}
