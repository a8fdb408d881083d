/*
 * Binds PosViewModel.setObservatie as a two-argument function; invoke forwards the Long and the
 * nullable String, passing null through unchanged.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class SetObservatie(receiver: Any) : FunctionReferenceImpl(2, receiver, PosViewModel::class.java, "setObservatie", "setObservatie(JLjava/lang/String;)V", 0),
    Function2<Long, String?, Any?> {
    override fun invoke(p1: Long, p2: String?) {
        (receiver as PosViewModel).setObservatie(p1, p2)
    }
}
