/*
 * Binds no-argument PosViewModel.elibereazaDocumentulDeschis to a receiver; invoke casts it to
 * PosViewModel and calls through, and the method's signature returns nothing.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("FunctionName")
private class ElibereazaDocumentulDeschis(receiver: Any) : FunctionReferenceImpl(0, receiver, PosViewModel::class.java, "elibereazaDocumentulDeschis", "elibereazaDocumentulDeschis()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PosViewModel).elibereazaDocumentulDeschis()
    }
}
