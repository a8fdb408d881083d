/*
 * Checks the fixed-point types, where Money counts bani and Qty counts thousandths. It covers
 * arithmetic, VAT, Romanian formatting and rounding of price times quantity.
 */
package ro.evvarel.pos.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyQtyTest {
    @Test fun moneyArithmeticAndVat() {
        assertEquals(Money(1999), Money.of(19.99))
        assertEquals(Money(3000), Money(1000) * 3)
        assertEquals(Money(250), Money(1000) - Money(750))
        assertEquals(Money(3250), listOf(Money(1000), Money(2250)).sum())
        assertEquals(Money.ZERO, emptyList<Money>().sum())
        assertEquals(Money(105), Money(1050).percent(10.0))
        // Extracts the VAT contained in a gross amount: 11900 × 19 / 119 = 1900.
        assertEquals(Money(1900), Money(11900).vatIncluded(19.0))
    }

    @Test fun moneyFormatsRomanian() {
        assertEquals("28,40 lei", Money(2840).format())
        assertEquals("1.234,50 RON", Money(123450).format("RON"))
    }

    @Test fun priceTimesQuantityRoundsToBani() {
        // 2,5 kg × 3,99 lei = 9,975 → 9,98 lei (half rounds away from zero)
        assertEquals(Money(998), Money(399) * Qty.of(2.5))
        assertEquals(Money(-998), Money(-399) * Qty.of(2.5))
        assertEquals(Money(1197), Money(399) * Qty.ofBucati(3))
    }

    @Test fun quantityRulesAndFormat() {
        assertTrue(Qty(2000).eIntreaga)
        assertFalse(Qty(2500).eIntreaga)
        // Qty(-5), that is -0,005, still counts as zero.
        assertTrue(Qty(-5).eZero)
        assertEquals("2", Qty(2000).format())
        assertEquals("2,50", Qty(2500).format())
        assertEquals("0,125", Qty(125).format())
        assertEquals(Qty(3500), listOf(Qty.ONE, Qty.of(2.5)).sumQty())
        // 3 000 000 pieces are 3 000 000 000 thousandths, beyond Int range, so the value is held
        // as a Long.
        assertEquals(Qty(3_000_000_000L), Qty.ofBucati(3_000_000))
    }
}
