/*
 * Holds one finished sale as immutable data for export: header fields, amounts as whole-number
 * Longs, the payment split and a list of Line items. Nothing here computes these values or checks
 * that they add up, so callers must fill them consistently.
 */
package ro.evvarel.pos.net

/**
 * Date unei vânzări finalizate, pregătite pentru export.
 */
data class SaleExport(
    val id: String,
    val registerName: String,
    /** ISO-8601. */
    val timestampIso: String,
    val lines: List<Line>,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val serviceChargeMinor: Long,
    val vatMinor: Long,
    val totalMinor: Long,
    val tender: String,
    val taxeMinor: Long = 0,
    val plataDetaliu: String = "",
    val cashMinor: Long = 0,
    val cardMinor: Long = 0,
    val ticheteMinor: Long = 0,
    val client: ro.evvarel.pos.net.ClientFactura? = null,
    val fiscalReceiptNumber: String?,
    /** ID-ul Sedona al operatorului (sau null). */
    val operatorSedonaId: Int? = null,
) {
    /**
     * One sold item. Unless set otherwise, its unit is "BUC", its codes and VAT rate are null, its
     * price counts as VAT-included and it is not flagged as taxa.
     */
    data class Line(
        val productId: String,
        val name: String,
        val quantity: Double,
        val unitPriceMinor: Long,
        val totalMinor: Long,
        /** Litera cotei TVA. */
        val vatClass: String,
        val um: String = "BUC",
        val cod: String? = null,
        val barcode: String? = null,
        val vatRate: Double? = null,
        val vatIncluded: Boolean = true,
        val taxa: Boolean = false,
    )
}
