package ro.evvarel.pos

import ro.evvarel.pos.data.Product

/** Ordonează produsele descrescător după numărul de vânzări din
 *  `state.vanzari`; produsele fără vânzări contează ca 0. */
class SalesDescendingComparator(
    private val state: PosUiState,
) : Comparator<Product> {

    override fun compare(a: Product, b: Product): Int {
        val va = state.vanzari[a.id] ?: 0
        val vb = state.vanzari[b.id] ?: 0
        // Operands are swapped for descending order: sales 5 vs 2 gives -1, so 5 comes first.
        return vb.compareTo(va)
    }
}
