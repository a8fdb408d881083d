package ro.evvarel.pos.config

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format

/**
 * Taxă configurabilă.
 *
 *  - activa: comutatorul taxei; o taxă cu valoare 0 se tratează ca inactivă
 *  - mod + valoare: sumă fixă sau procent din bază
 */
data class Taxa(
    val activa: Boolean = false,
    val mod: ModTaxa = ModTaxa.FIX,
    val valoare: Double = 0.0,
) {
    /**
     * A value of zero or below makes the tax inactive even when activa is true.
     */
    val efectiva get() = activa && valoare > 0.0

    /** Valoarea taxei pentru o bază dată — zero dacă e inactivă
     *  sau fără valoare. */
    fun calculeaza(baza: Money): Money = when {
        !efectiva -> Money.ZERO
        // FIX ignores baza: the same sum is charged for any base.
        mod == ModTaxa.FIX -> Money.of(valoare)
        else -> baza.percent(valoare)
    }

    /**
     * Unlike calculeaza, this tells a switched-off tax apart from one with no value.
     */
    fun descrie(moneda: String): String = when {
        !activa -> "oprită"
        valoare <= 0.0 -> "fără valoare"
        mod == ModTaxa.FIX -> Money.of(valoare).format(moneda)
        else -> formatPercent(valoare)
    }
}
