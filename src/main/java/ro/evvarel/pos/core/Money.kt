package ro.evvarel.pos.core

import kotlin.math.roundToLong

/**
 * Suma de bani TVA-inclus, păstrată în UNITĂȚI MINORE (bani).
 * value class → zero overhead la runtime (se desfășoară în Long).
 * Toată aritmetica POS (subtotaluri, reduceri, servicii) trebuie să treacă prin acest tip.
 */
@JvmInline
value class Money(val minor: Long) : Comparable<Money> {
    operator fun plus(other: Money) = Money(minor + other.minor)
    operator fun minus(other: Money) = Money(minor - other.minor)
    /**
     * No overflow check: a Long product that overflows wraps silently.
     */
    operator fun times(qty: Int) = Money(minor * qty)
    override fun compareTo(other: Money) = minor.compareTo(other.minor)

    /** Aplică un procent (ex: reducere 10.0 → aplicat 10%). Round-half-up în bani. */
    fun percent(p: Double): Money = Money((minor * p / 100.0).roundToLong())

    /** Defalchează TVA din suma TVA-inclus. rate 19 → cota inclusă din total. */
    fun vatIncluded(ratePercent: Double): Money {
        val frac = 1 + ratePercent / 100.0
        // VAT share = total − total/(1+rate/100); e.g. 11900 bani at rate 19 → 11900 − 10000 =
        // 1900.
        return Money((minor.toDouble() - minor.toDouble() / frac).roundToLong())
    }

    companion object {
        val ZERO = Money(0L)
        /** Din valoare-în-leu. Întotdeauna treci prin asta, nu cu *100 manual. */
        fun of(value: Double): Money = Money((value * 100).roundToLong())
    }
}
