/*
 * Binds PosViewModel.changeQty as a two-argument function; invoke casts the receiver and forwards
 * the Long and the Int in the same order.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class ChangeQty(receiver: Any) : FunctionReferenceImpl(2, receiver, PosViewModel::class.java, "changeQty", "changeQty(JI)V", 0),
    Function2<Long, Int, Any?> {
    override fun invoke(p1: Long, p2: Int) {
        (receiver as PosViewModel).changeQty(p1, p2)
    }
}
