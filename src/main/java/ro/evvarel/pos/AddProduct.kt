/*
 * Wraps PosViewModel.addProduct as a one-argument function bound to the given receiver, which
 * invoke casts to PosViewModel on every call before forwarding the product.
 */
package ro.evvarel.pos

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

import ro.evvarel.pos.data.Product

@Suppress("FunctionName")
private class AddProduct(receiver: Any) : AdaptedFunctionReference(1, receiver, PosViewModel::class.java, "addProduct", "addProduct-LVFyOks(Lro/evvarel/pos/data/Product;J)V", 0),
    Function1<Product, Any?> {
    // Uses the default quantity of addProduct
    override fun invoke(p1: Product) {
        (receiver as PosViewModel).addProduct(p1)
    }
}
