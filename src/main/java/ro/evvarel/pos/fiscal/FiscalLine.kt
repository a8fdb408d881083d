package ro.evvarel.pos.fiscal

import ro.evvarel.pos.core.Money

/**
 * Only name, VAT class, unit price and quantity are required; the optional fields default to null.
 */
data class FiscalLine(
    val name: String,
    val vatClass: VatClass,
    val unitPrice: Money,
    val quantity: Double,
    /** Procent de reducere pe poziție, opțional. */
    val discountPercent: Double? = null,
    /** Nume suplimentar al poziției, opțional. */
    val extraName: String? = null,
    /** Unitatea de măsură, opțională. */
    val unit: String? = null,
)
