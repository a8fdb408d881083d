/*
 * Binds no-argument PosViewModel.raportX to a receiver; invoke casts the receiver to PosViewModel
 * each time and calls through.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class RaportX(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "raportX", "raportX()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).raportX()
    }
}
