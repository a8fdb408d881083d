package ro.evvarel.pos.data

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.times

data class CartLine(
    val id: Long,
    val product: Product,
    val qty: Qty,
    val note: String? = null, // modificator predefinit
    val discount: Money = Money.ZERO,            // reducere sumă
    val discountProcent: Double = 0.0,           // reducere %
    /** Asociat meniu: linia e copil al liniei principale cu `id`-ul = parinteId.
     *  null = produs de sine stătător. */
    val parinteId: Long? = null
) {
    val eAsociat: Boolean get() = parinteId != null
    val unitPrice: Money get() = product.price
    // total linie = preț × cantitate (gramaj), nu preț × 1 — altfel un produs cântărit
    // ar valora cât o unitate
    val brut: Money get() = product.price * qty
    /**
     * Both discounts are taken from brut, not chained: brut 1000 bani, discount 100, 10% → 800. A
     * negative result becomes ZERO.
     */
    val total: Money
        get() = (brut - discount - brut.percent(discountProcent)).let { if (it < Money.ZERO) Money.ZERO else it }
}
