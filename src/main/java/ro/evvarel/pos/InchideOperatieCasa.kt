/*
 * Binds no-argument PosViewModel.inchideOperatieCasa to a receiver; each invoke casts it to
 * PosViewModel, so a receiver of another type throws ClassCastException.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class InchideOperatieCasa(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "inchideOperatieCasa", "inchideOperatieCasa()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).inchideOperatieCasa()
    }
}
