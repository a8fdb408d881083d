/*
 * Holds one discount rule's settings as an immutable data class and renders them as a one-line
 * summary. The summary joins the day list, the hour window when it is not the whole day, the
 * effect chosen by the rule type and the minimum quantity, separated by middle dots.
 */
package ro.evvarel.pos.config

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.format

/**
 * Regulă de discount.
 *
 *  - zile: set vid = toate zilele.
 *  - oraStart/oraStop: fereastra orară; oraStart == oraStop = toată ziua.
 */
data class RegulaDiscount(
    val id: Long,
    val nume: String = "",
    val activa: Boolean = true,
    val zile: Set<Int> = emptySet(),
    val oraStart: Int = 0,
    val oraStop: Int = 0,
    val tip: TipDiscount = TipDiscount.PROCENT,
    val valoare: Double = 0.0,
    val aplicare: AplicareDiscount = AplicareDiscount.BON,
    val categorieId: String = "",
    val produseIds: Set<String> = emptySet(),
    val cantitateMinima: Qty = Qty.ZERO,
    val n: Int = 2, // folosit doar pentru TipDiscount.AL_N_LEA
) {
    val toateZilele: Boolean get() = zile.isEmpty()
    val toataZiua: Boolean get() = oraStart == oraStop

    /** Rezumat lizibil al regulii: zile, interval orar, efect și cantitate minimă. */
    fun rezumat(moneda: String): String = buildString {
        // Days are printed in ascending order whatever order the set holds, so the same rule
        // always gives the same text.
        append(
            if (zile.isEmpty()) "În fiecare zi"
            else zile.sorted().joinToString(", ") { numeZi(it) },
        )
        // Example: oraStart 9 and oraStop 17 add formatOra(9), an en dash and formatOra(17); equal
        // values add nothing.
        if (!toataZiua) append(" ${formatOra(oraStart)}–${formatOra(oraStop)}")
        append(" · ")
        // The when covers every TipDiscount constant, so adding a type requires a new branch here.
        append(
            when (tip) {
                TipDiscount.PROCENT -> "−${formatPercent(valoare)}"
                TipDiscount.SUMA -> "−${Money.of(valoare).format(moneda)}"
                TipDiscount.PRET_FIX -> "preț ${Money.of(valoare).format(moneda)}"
                TipDiscount.AL_N_LEA -> "fiecare al $n-lea la −${formatPercent(valoare)}"
            },
        )
        // A zero or negative minimum quantity is left out of the summary.
        if (cantitateMinima > Qty.ZERO) append(" · de la ${cantitateMinima.format()} buc")
    }
}
