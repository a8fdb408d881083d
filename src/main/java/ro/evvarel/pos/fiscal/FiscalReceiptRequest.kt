package ro.evvarel.pos.fiscal

/**
 * When built by FiscalReceiptBuilder, payments is never empty.
 */
data class FiscalReceiptRequest(
    val lines: List<FiscalLine>,
    val payments: List<FiscalPayment>,
    val customer: FiscalCustomer? = null,
    /** Textul codului QR tipărit pe bon, opțional. */
    val qrText: String? = null,
)
