/*
 * Binds PosViewModel.applyPairingCode as a one-argument function and, unlike most references here,
 * returns its Boolean result to the caller rather than dropping it.
 */
package ro.evvarel.pos

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class ApplyPairingCode(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "applyPairingCode", "applyPairingCode(Ljava/lang/String;)Z", 0),
    Function1<String, Any?> {
    override fun invoke(p1: String): Boolean = (receiver as PosViewModel).applyPairingCode(p1)
}
