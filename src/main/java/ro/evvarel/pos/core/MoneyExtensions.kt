package ro.evvarel.pos.core

import java.text.NumberFormat
import java.util.Locale

/**
 * An empty iterable sums to ZERO.
 */
fun Iterable<Money>.sum(): Money = fold(Money.ZERO) { acc, m -> acc + m }

/** Format RO: 28,40 lei. Locale explicit RO/RO, zecimala este virgulă. */
fun Money.format(currency: String = "lei"): String =
    "${roNumber.format(minor / 100.0)} $currency"

/** Aceeași formatare, cu suma ca argument: `format(suma, moneda)`. */
@JvmName("formatSuma")
fun format(suma: Money, currency: String): String = suma.format(currency)

private val roNumber: NumberFormat = NumberFormat.getNumberInstance(Locale("ro", "RO")).apply {
    // Always exactly two decimals, e.g. 2840 bani formats as "28,40 lei".
    minimumFractionDigits = 2
    maximumFractionDigits = 2
}
