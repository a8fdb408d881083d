package ro.evvarel.pos.core

import kotlin.math.roundToLong

/**
 * Cantitate/greutate păstrată în MIIMI (1000 = 1 unitate). Tipul LUNG al cantității:
 * integral (10 nuci) sau fracționar (2,5 kg). value class → zero overhead.
 * Prețul rămâne `Money`; totalul linie = Money.times(Qty) (rotunjit la bani).
 */
@JvmInline
value class Qty(val miimi: Long) : Comparable<Qty> {
    operator fun plus(other: Qty) = Qty(miimi + other.miimi)
    operator fun minus(other: Qty) = Qty(miimi - other.miimi)
    override fun compareTo(other: Qty) = miimi.compareTo(other.miimi)

    /**
     * Whole only when divisible by 1000, e.g. 2500 is false.
     */
    val eIntreaga: Boolean get() = miimi % 1000L == 0L
    /**
     * Negative quantities also count as zero.
     */
    val eZero: Boolean get() = miimi <= 0L

    /** Afișaj: "2" pentru întreg, altfel "2,50" (virgulă RO, max 3 zecimale). */
    fun format(): String =
        if (eIntreaga) "${miimi / 1000L}" else numarRo.format(toDouble())

    fun toDouble(): Double = miimi / 1000.0

    companion object {
        val ZERO = Qty(0L)
        val ONE = Qty(1000L)
        /** Pas de greutate: 10 miimi = 0,01 unități. */
        val PAS_GREUTATE = Qty(10L)

        /** Din valoare-în-unități ("2,5" → Qty.of(2.5)). */
        fun of(valoare: Double): Qty = Qty((valoare * 1000).roundToLong())
        /**
         * n is widened to Long before the multiply, so large counts do not overflow Int.
         */
        fun ofBucati(n: Int): Qty = Qty(n * 1000L)
    }
}
