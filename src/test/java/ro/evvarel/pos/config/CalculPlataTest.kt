/*
 * Checks how CalculPlata splits a bill into fees and tenders. The config sets processing to a
 * fixed 2,00, transport to 10% of the bill, packaging to off and the card fee to 1,5%. Amounts are
 * in bani, so the 50,00 bill is Money(5000). Each test reads fee and tender fields from
 * deAcoperit, calculeaza, dinSume or simpla.
 */
package ro.evvarel.pos.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Tender

class CalculPlataTest {
    // procesare fixă 2,00; transport 10% din bon; ambalare oprită; card 1,5% (rotunjit la ban)
    private val config = PosConfig(
        taxaProcesare = Taxa(true, ModTaxa.FIX, 2.0),
        taxaTransport = Taxa(true, ModTaxa.PROCENT, 10.0),
        taxaAmbalare = Taxa(false, ModTaxa.FIX, 3.0),
        taxaCard = Taxa(true, ModTaxa.PROCENT, 1.5),
    )
    private val bon = Money(5000)

    @Test fun cashCoversBonAndFixedFeesWithChangeAndNoCardFee() {
        // 5700 = 5000 bill + 200 fixed processing + 500 transport (10% of 5000). Packaging adds
        // nothing while it is disabled, and with no card money the card fee stays zero.
        assertEquals(Money(5700), CalculPlata.deAcoperit(config, bon))
        val p = CalculPlata.calculeaza(config, bon, cash = Money(6000))
        assertEquals(Money.ZERO, p.card)
        assertEquals(Money.ZERO, p.taxaCard)
        assertEquals(listOf(Money(200), Money(500), Money.ZERO), listOf(p.taxaProcesare, p.taxaTransport, p.taxaAmbalare))
        // The 6000 cash is kept whole in incasat, so 6000 - 5700 leaves 300 change.
        assertEquals(Money(300), p.incasat - CalculPlata.deAcoperit(config, bon))
    }

    @Test fun cardPaysTheRemainderPlusItsFeeOnlyOnThatRemainder() {
        val p = CalculPlata.calculeaza(config, bon, cash = Money(2000), tichete = Money(1000))
        // rest 27,00; 1,5% = 40,5 bani → 41
        assertEquals(Money(41), p.taxaCard)
        assertEquals(Money(2741), p.card)
        assertTrue(p.eCombinata)
        assertEquals(Tender.CARD, p.tenderPrincipal)
        assertEquals(listOf(Tender.CASH, Tender.CARD, Tender.VOUCHER), p.detalii.map { it.first })
        // sumele introduse: taxa card doar pe suma de la card; fără card, fără taxă
        assertEquals(Money(15), CalculPlata.dinSume(config, bon, Money(4700), Money(1000), Money.ZERO).taxaCard)
        assertEquals(Money.ZERO, CalculPlata.dinSume(config, bon, Money(5700), Money.ZERO, Money.ZERO).taxaCard)
    }

    @Test fun singleTenderPayments() {
        assertEquals(Money(5700), CalculPlata.simpla(config, bon, Tender.CASH).cash)
        assertEquals(Money(5700), CalculPlata.simpla(config, bon, Tender.VOUCHER).tichete)
        // MOBILE is settled through the card field, so it carries the card fee on the whole 57,00.
        val card = CalculPlata.simpla(config, bon, Tender.MOBILE)
        assertEquals(Money(5700 + 86), card.card) // 1,5% din 57,00 = 85,5 → 86
        // o taxă activă cu valoare 0 nu se percepe
        assertEquals(Money.ZERO, Taxa(true, ModTaxa.FIX, 0.0).calculeaza(bon))
    }
}
