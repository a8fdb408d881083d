package ro.evvarel.pos.fiscal

import ro.evvarel.pos.core.Money

/**
 * One payment on a receipt; name stays null unless given.
 */
data class FiscalPayment(
    val type: FiscalPaymentType,
    val amount: Money,
    /** Nume opțional al plății. */
    val name: String? = null
)
