/*
 * Turns a cart into a fiscal receipt request: each cart line becomes a fiscal line carrying its
 * combined discount, positive surcharges are appended as single-quantity lines, and the order's
 * payment split becomes fiscal payments. The builder holds no state, so each call depends only on
 * its arguments.
 */
package ro.evvarel.pos.fiscal

import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.toFiscalPaymentType
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.times
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Tender

/**
 * Monta bonul fiscal din liniile cosului, taxele cunoscute si platile comenzii.
 */
object FiscalReceiptBuilder {
    fun build(
        lines: List<CartLine>,
        totals: CartTotals,
        config: PosConfig,
        plata: Plata,
        cartDiscountPercent: Double,
        customer: FiscalCustomer? = null,
    ): FiscalReceiptRequest {
        val fiscalLines = lines.map { line ->
            val base = line.unitPrice * line.qty
            val reducereLinie = base - line.total
            // The cart discount applies to what remains after the line's own discount, since base
            // minus reducereLinie equals line.total.
            val reducereTotala = reducereLinie + (base - reducereLinie).percent(cartDiscountPercent)
            // With a base of 100.00 and a combined discount of 14.50, the printer gets -14.5; a
            // zero discount or a zero base sends null.
            FiscalLine(
                name = line.product.name,
                vatClass = line.product.vatClass,
                unitPrice = line.unitPrice,
                quantity = line.qty.toDouble(),
                // reducerea liniei plus partea ei din discountul comenzii, ca procent negativ
                discountPercent = if (reducereTotala.minor > 0 && base.minor != 0L) {
                    -(reducereTotala.minor * 100.0 / base.minor)
                } else null,
                null,
            )
        }.toMutableList()

        // Surcharges follow the product lines in a fixed order; the label shows the configured
        // percent truncated, so 12.5 prints as 12%.
        if (totals.serviceCharge > Money.ZERO) fiscalLines.add(
            FiscalLine(
                "Taxa de serviciu ${config.serviceChargePercent.toInt()}%",
                config.fiscalServiceVatClass, totals.serviceCharge, 1.0,
            )
        )
        if (totals.bacsis > Money.ZERO) fiscalLines.add(
            FiscalLine("Bacșiș", config.bacsisClasaTva, totals.bacsis, 1.0)
        )
        fun taxa(n: String, v: Money) {
            if (v > Money.ZERO) fiscalLines.add(FiscalLine(n, config.taxeVatClass, v, 1.0))
        }
        taxa("Taxa de procesare", plata.taxaProcesare)
        taxa("Taxa de transport", plata.taxaTransport)
        taxa("Taxa de ambalare", plata.taxaAmbalare)
        taxa("Comision card", plata.taxaCard)

        val payments = plata.detalii.map { (tender, amount) ->
            FiscalPayment(tender.toFiscalPaymentType(), amount)
        }.ifEmpty {
            listOf(FiscalPayment(Tender.CASH.toFiscalPaymentType(), totals.total))
        }
        return FiscalReceiptRequest(fiscalLines, payments, customer)
    }
}
