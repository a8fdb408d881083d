/*
 * Adapts PosViewModel.syncCatalog, whose signature takes one Boolean, into a zero-argument
 * function bound to a receiver cast on each invoke.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.AdaptedFunctionReference

@Suppress("FunctionName")
private class SyncCatalog(receiver: Any) :
    AdaptedFunctionReference(0, receiver, PosViewModel::class.java, "syncCatalog", "syncCatalog(Z)V", 0),
    Function0<Any?> {
    // Uses the default argument of syncCatalog
    override fun invoke() {
        (receiver as PosViewModel).syncCatalog()
    }
}
