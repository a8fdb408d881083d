/*
 * Checks MotorDiscount. aplica turns the rules into a discount per cart line, and active filters
 * rules by their flag, weekdays and minute-of-day window. The three lines are 30,00 of drinks,
 * 20,00 of dessert and 35,00 in category x. The lambda passed to aplica expands category mancare
 * to itself plus desert, so a rule on a top category reaches its subcategory.
 */
package ro.evvarel.pos.config

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.Product

class MotorDiscountTest {
    private fun linie(id: Long, cat: String, pret: Long, qty: Double) =
        CartLine(id, Product("p$id", "P$id", cat, Money(pret)), Qty.of(qty))
    /**
     * Uses day 13 + zi of December 2026, so zi 1 is Monday the 14th and zi 7 is Sunday the 20th.
     */
    private fun moment(zi: Int, ora: Int, minut: Int) = // 14.12.2026 e luni
        Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 13 + zi, ora, minut, 0) }.timeInMillis
    private val luni1030 = moment(1, 10, 30)

    private val bauturi = linie(1, "bauturi", 1000, 3.0)
    private val desert = linie(2, "desert", 2000, 1.0)
    private val covrigi = linie(3, "x", 500, 7.0)
    private val linii = listOf(bauturi, desert, covrigi)
    private fun discounturi(vararg r: RegulaDiscount, moment: Long = luni1030) =
        MotorDiscount.aplica(linii, r.toList(), moment) { if (it == "mancare") setOf("mancare", "desert") else setOf(it) }
            .map { it.discount.minor }

    /**
     * Traces each rule in turn. 10% of the 3000 drinks gives 300. A fixed price of 15,00 on the
     * 20,00 dessert gives 500. Every 3rd of 7 pieces at half of 5,00 gives 2 × 250. For the 100
     * bani split by gross share, 3000/8500 gives 35 and 2000/8500 (23,53) gives 23, leaving 42 for
     * the last line. 3 drinks miss a minimum of 4. 90% plus 500,00 is capped at each line's gross.
     */
    @Test fun eachRuleKindOnCategoryAndProducts() {
        assertEquals(listOf(300L, 0L, 0L), discounturi(RegulaDiscount(1, tip = TipDiscount.PROCENT, valoare = 10.0,
            aplicare = AplicareDiscount.CATEGORIE, categorieId = "bauturi")))
        // categoria din vârf cuprinde subcategoriile; prețul fix 15,00 în loc de 20,00
        assertEquals(listOf(0L, 500L, 0L), discounturi(RegulaDiscount(2, tip = TipDiscount.PRET_FIX, valoare = 15.0,
            aplicare = AplicareDiscount.CATEGORIE, categorieId = "mancare")))
        // 7 bucăți, fiecare a 3-a la -50%: 2 bucăți × 2,50
        assertEquals(listOf(0L, 0L, 500L), discounturi(RegulaDiscount(3, tip = TipDiscount.AL_N_LEA, valoare = 50.0,
            n = 3, aplicare = AplicareDiscount.PRODUSE, produseIds = setOf("p3"))))
        // 1,00 pe bon împărțit după brut (30, 20, 35) cu restul pe ultima linie
        assertEquals(listOf(35L, 23L, 42L), discounturi(RegulaDiscount(4, tip = TipDiscount.SUMA, valoare = 1.0)))
        // cantitatea minimă se compară cu suma cantităților potrivite
        assertEquals(listOf(0L, 0L, 0L), discounturi(RegulaDiscount(5, valoare = 10.0, aplicare = AplicareDiscount.CATEGORIE,
            categorieId = "bauturi", cantitateMinima = Qty.of(4.0))))
        // reguli cumulate: plafonate la brutul liniei
        assertEquals(listOf(3000L, 2000L, 3500L), discounturi(RegulaDiscount(6, valoare = 90.0),
            RegulaDiscount(7, tip = TipDiscount.SUMA, valoare = 500.0)))
    }

    @Test fun dayAndHourWindows() {
        // Day 1 matches the Monday of luni1030, and the window counts minutes of the day: 600 to
        // 720 is 10:00 to 12:00.
        val ziua = RegulaDiscount(1, valoare = 10.0, zile = setOf(1), oraStart = 600, oraStop = 720)
        assertEquals(listOf(ziua), MotorDiscount.active(listOf(ziua), luni1030))
        // At 12:00 the rule is already inactive, so the stop minute is excluded.
        assertEquals(emptyList<RegulaDiscount>(), MotorDiscount.active(listOf(ziua), moment(1, 12, 0)))
        assertEquals(emptyList<RegulaDiscount>(), MotorDiscount.active(listOf(ziua), moment(2, 10, 30)))
        // The start at 22:00 is later than the stop at 02:00, so the window wraps past midnight.
        // It holds on Sunday at 23:00 and Wednesday at 01:00, but not at noon.
        val noaptea = RegulaDiscount(2, valoare = 10.0, oraStart = 1320, oraStop = 120)
        assertEquals(listOf(true, true, false), listOf(moment(7, 23, 0), moment(3, 1, 0), moment(3, 12, 0))
            .map { MotorDiscount.active(listOf(noaptea), it).isNotEmpty() })
        assertEquals(emptyList<RegulaDiscount>(), MotorDiscount.active(listOf(ziua.copy(activa = false)), luni1030))
        // fără reguli active, discounturile vechi ale liniilor se șterg
        val cuDiscount = listOf(bauturi.copy(discount = Money(100)))
        // Tuesday is outside the rule's days, so aplica returns the line with its earlier 1,00
        // discount reset to zero.
        assertEquals(Money.ZERO, MotorDiscount.aplica(cuDiscount, listOf(ziua), moment(2, 10, 30)).single().discount)
    }
}
