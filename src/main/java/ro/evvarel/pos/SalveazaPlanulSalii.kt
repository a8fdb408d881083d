/*
 * Binds PosViewModel.salveazaPlanulSalii as a one-argument function; invoke casts the receiver to
 * PosViewModel and hands the given PlanSala object straight to the method.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.data.sala.PlanSala

@Suppress("FunctionName")
private class SalveazaPlanulSalii(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "salveazaPlanulSalii", "salveazaPlanulSalii(Lro/evvarel/pos/data/sala/PlanSala;)V", 0),
    Function1<PlanSala, Any?> {
    override fun invoke(p1: PlanSala) {
        (receiver as PosViewModel).salveazaPlanulSalii(p1)
    }
}
