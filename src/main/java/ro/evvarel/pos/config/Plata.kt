package ro.evvarel.pos.config

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Tender

/**
 * Plată completă pentru o notă: sumele pe tender-uri (cash, card, tichete)
 * + eventualele taxe (taxaCard, taxaProcesare, taxaTransport, taxaAmbalare).
 */
data class Plata(
    val cash: Money = Money.ZERO,
    val card: Money = Money.ZERO,
    val tichete: Money = Money.ZERO,
    val taxaCard: Money = Money.ZERO,
    val taxaProcesare: Money = Money.ZERO,
    val taxaTransport: Money = Money.ZERO,
    val taxaAmbalare: Money = Money.ZERO
) {
    /**
     * Fees are summed separately from tenders. incasat never includes them, so a fee is never
     * counted as money collected.
     */
    val taxe: Money get() = taxaCard + taxaProcesare + taxaTransport + taxaAmbalare
    val incasat: Money get() = cash + card + tichete

    /** Tender-urile active (sumă > 0), în ordinea cash, card, tichete. */
    val detalii: List<Pair<Tender, Money>>
        get() = listOf(Tender.CASH to cash, Tender.CARD to card, Tender.VOUCHER to tichete)
            .filter { it.second > Money.ZERO }

    /**
     * Only tenders with a positive amount count, so cash 50 plus card 0 is not combined.
     */
    val eCombinata: Boolean get() = detalii.size > 1

    /** Tender-ul cu suma cea mai mare; CASH dacă nu există niciunul activ. */
    val tenderPrincipal: Tender
        get() = detalii.maxByOrNull { it.second }?.first ?: Tender.CASH

    /**
     * Lists active tenders only, joined with " + ". When every amount is zero the result is an
     * empty string.
     */
    fun descriere(moneda: String): String =
        detalii.joinToString(" + ") { (t, m) -> "${etichetaTender(t)} ${m.format(moneda)}" }
}
