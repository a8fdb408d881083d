/*
 * Binds PosViewModel.salveazaTiparire as a one-argument function; invoke casts the receiver to
 * PosViewModel and passes the ConfigTiparire argument through exactly as the caller supplied it.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.tiparire.ConfigTiparire

@Suppress("FunctionName")
private class SalveazaTiparire(receiver: Any) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "salveazaTiparire", "salveazaTiparire(Lro/evvarel/pos/tiparire/ConfigTiparire;)V", 0),
    Function1<ConfigTiparire, Any?> {
    override fun invoke(p1: ConfigTiparire) {
        (receiver as PosViewModel).salveazaTiparire(p1)
    }
}
