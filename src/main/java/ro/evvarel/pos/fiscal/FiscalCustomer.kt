package ro.evvarel.pos.fiscal

/**
 * Datele cumpărătorului pentru bonul fiscal.
 */
data class FiscalCustomer(
    /** Codul fiscal al cumpărătorului. */
    val vatNumber: String,
    /** Numele firmei, opțional. */
    val name: String? = null,
    /** Adresa, opțională. */
    val address: String? = null,
)
