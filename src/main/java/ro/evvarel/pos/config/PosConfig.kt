package ro.evvarel.pos.config

import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.VatClass
import java.util.Locale

/**
 * Cotele de TVA implicite per clasă. Cotele decodate le suprascriu per clasă.
 */
val DEFAULT_VAT_RATES: Map<VatClass, Double?> = mapOf(
    VatClass.A to 21.0, VatClass.B to 11.0, VatClass.C to 0.0,
    VatClass.D to 0.0, VatClass.E to null, VatClass.OTHER to null
)

/** Formatează un procent (ex. 21.0 → "21%", 9.5 → "9,5%"). */
fun formatPercent(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toInt()}%"
    else String.format(Locale("ro", "RO"), "%.1f%%", value)

/** Serializare compactă a cotelor: "A=21.0;B=11.0;...". */
fun encodeVatRates(rates: Map<VatClass, Double?>): String =
    VatClass.entries.joinToString(";") { "${it.name}=${rates[it]?.toString().orEmpty()}" }

fun decodeVatRates(encoded: String): Map<VatClass, Double?> {
    val parsed = encoded.split(";").mapNotNull {
        val part = it.split("=", limit = 2)
        if (part.size != 2) return@mapNotNull null
        // Unknown class names are skipped rather than failing the whole decode.
        val vc = runCatching { VatClass.valueOf(part[0]) }.getOrNull() ?: return@mapNotNull null
        vc to part[1].toDoubleOrNull()
    }.toMap()
    // Parsed entries override the defaults per class, and classes absent from the string keep
    // their default. An empty or non-numeric value parses to null, so "A=" clears A's rate instead
    // of falling back to 21.
    return DEFAULT_VAT_RATES + parsed
}

fun Tender.toFiscalPaymentType(): FiscalPaymentType = when (this) {
    Tender.CASH -> FiscalPaymentType.P0
    Tender.CARD -> FiscalPaymentType.P1
    // MOBILE is reported under the same fiscal payment type as CARD.
    Tender.MOBILE -> FiscalPaymentType.P1
    Tender.VOUCHER -> FiscalPaymentType.P3
}
