package ro.evvarel.pos.config

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Tender

/**
 * Calculul plății unui bon.
 */
object CalculPlata {

    /**
     * Taxele fixe ale unui bon de [bon]: procesare, transport și ambalare.
     */
    fun taxeFixe(config: PosConfig, bon: Money): Plata =
        Plata(
            taxaProcesare = config.taxaProcesare.calculeaza(bon),
            taxaTransport = config.taxaTransport.calculeaza(bon),
            taxaAmbalare = config.taxaAmbalare.calculeaza(bon),
        )

    /**
     * Totalul care rămâne de acoperit, după taxele fixe:
     * bon + procesare + transport + ambalare.
     */
    fun deAcoperit(config: PosConfig, bon: Money): Money =
        bon + taxeFixe(config, bon).taxe

    /**
     * Calculează plata.
     *
     * [bon] = totalul bonului. [cash] = bancnote primite. [tichete] = tichete
     * de masă primite. Restul (plus taxa card) se plătește cu cardul.
     */
    fun calculeaza(
        config: PosConfig,
        bon: Money,
        cash: Money = Money.ZERO,
        tichete: Money = Money.ZERO,
    ): Plata {
        // Taxele fixe se încarcă mereu; se pun pe card doar ce rămâne de plătit cu cardul
        val baza = taxeFixe(config, bon)
        val deAcoperit = bon + baza.taxe
        // Clamped at zero, so cash and vouchers above the total never produce a negative card
        // amount.
        val rest = maxOf(Money.ZERO, deAcoperit - cash - tichete)
        if (rest <= Money.ZERO) {
            // Acoperit integral cu cash și/sau tichete: nu se mai percepe taxă card
            return baza.copy(cash = cash, tichete = tichete)
        }
        // The card fee is charged only on the remainder and added on top, so card = rest +
        // taxaCard.
        val taxaCard = config.taxaCard.calculeaza(rest)
        return baza.copy(
            cash = cash,
            card = rest + taxaCard,
            tichete = tichete,
            taxaCard = taxaCard,
        )
    }

    /**
     * Plata rezultată din sumele introduse la card, cash și tichete, fiecare
     * separat:
     * • card ≤ 0 → cash + tichete.
     * • card > 0 → taxa card se calculează DOAR pe suma introdusă la card
     *   (cash și tichetele nu au taxă).
     */
    fun dinSume(
        config: PosConfig,
        bon: Money,
        cash: Money,
        cardDinBon: Money,
        tichete: Money,
    ): Plata {
        val baza = taxeFixe(config, bon)
        // A zero or negative card amount adds no card fee, even if cash and vouchers leave part of
        // the total uncovered.
        if (cardDinBon <= Money.ZERO) {
            return baza.copy(cash = cash, tichete = tichete)
        }
        // Unlike calculeaza, the card amount is taken as entered, not derived from what cash and
        // vouchers leave.
        val taxaCard = config.taxaCard.calculeaza(cardDinBon)
        return baza.copy(
            cash = cash,
            card = cardDinBon + taxaCard,
            tichete = tichete,
            taxaCard = taxaCard,
        )
    }

    /**
     * Plata integrală pe o singură metodă:
     * • CASH: contravaloarea produselor (bon + taxe fixe), fără taxa card.
     * • CARD / MOBILE: tot din card, cu taxa card.
     * • VOUCHER: tichete de masă.
     */
    fun simpla(config: PosConfig, bon: Money, tender: Tender): Plata {
        val baza = taxeFixe(config, bon)
        val deAcoperit = bon + baza.taxe
        return when (tender) {
            // Delegates with no cash or vouchers, so the bon plus fixed fees all go to card, with
            // the card fee.
            Tender.CARD, Tender.MOBILE -> calculeaza(config, bon)
            // Vouchers cover the bon plus fixed fees; no card fee applies.
            Tender.VOUCHER -> baza.copy(tichete = deAcoperit)
            // CASH: fără taxa card
            Tender.CASH -> baza.copy(cash = deAcoperit)
        }
    }
}
