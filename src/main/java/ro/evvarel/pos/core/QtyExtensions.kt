package ro.evvarel.pos.core

import java.text.NumberFormat
import java.util.Locale

/** Total linie: preț × cantitate, rotunjit la bani (~0,5 bani). Baza
 *  calculelor TVA, reducerilor și bonului. */
operator fun Money.times(qty: Qty): Money =
    Money(((minor * qty.miimi).let { if (it < 0) -1L else 1L } * ((Math.abs(minor * qty.miimi) + 500L) / 1000L)))

/** Format RO număr: 2,5 kg. Virgulă, între 2 și 3 zecimale (greutate). */
internal val numarRo: NumberFormat = NumberFormat.getNumberInstance(Locale("ro", "RO")).apply {
    // Non-whole quantities keep at least two decimals, e.g. 2500 miimi → "2,50", 125 miimi →
    // "0,125".
    minimumFractionDigits = 2
    maximumFractionDigits = 3
}

// sumar total coș
fun Iterable<Qty>.sumQty(): Qty = fold(Qty.ZERO) { acc, q -> acc + q }
