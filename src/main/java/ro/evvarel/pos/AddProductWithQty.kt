/*
 * Binds PosViewModel.addProduct as a two-argument function; invoke casts the receiver to
 * PosViewModel and forwards the product and the caller's explicit Qty unchanged, in that order.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Product

@Suppress("FunctionName")
private class AddProductWithQty(receiver: Any) : FunctionReferenceImpl(2, receiver, PosViewModel::class.java, "addProduct", "addProduct-LVFyOks(Lro/evvarel/pos/data/Product;J)V", 0),
    Function2<Product, Qty, Any?> {
    override fun invoke(p1: Product, p2: Qty) {
        (receiver as PosViewModel).addProduct(p1, p2)
    }
}
