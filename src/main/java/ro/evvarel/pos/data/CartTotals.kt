package ro.evvarel.pos.data

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.VatClass

// Toți banii sunt Money (bani întregi).
data class CartTotals(
    val subtotal: Money,        // suma liniilor înainte de orice reducere
    val discount: Money,        // total reduceri
    val serviceCharge: Money,   // total taxe suplimentare
    val bacsis: Money = Money.ZERO, // tip peste bon
    val vat: Money,             // TVA total
    val vatByClass: Map<VatClass, Money> = emptyMap(), // defalcare TVA pe cote
    val total: Money            // total de plată
)
