/*
 * Binds PosViewModel.miscareNumerar as a two-argument function; invoke casts the receiver and
 * forwards the Long and the Boolean flag unchanged, in that order.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class MiscareNumerar(receiver: Any) : FunctionReferenceImpl(2, receiver, PosViewModel::class.java, "miscareNumerar", "miscareNumerar(JZ)V", 0),
    Function2<Long, Boolean, Any?> {
    override fun invoke(p1: Long, p2: Boolean) {
        (receiver as PosViewModel).miscareNumerar(p1, p2)
    }
}
