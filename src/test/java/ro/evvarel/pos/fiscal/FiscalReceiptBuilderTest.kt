/*
 * Checks how FiscalReceiptBuilder.build turns cart lines, totals, recorded payments and an
 * optional customer into a FiscalReceiptRequest. The line discount and the percentage argument are
 * merged into one discount percentage per product line. Charges become extra lines in a fixed
 * order, with VAT classes from config, and payment amounts map to P0, P1 and P3.
 */
package ro.evvarel.pos.fiscal

import org.junit.Assert.assertEquals
import org.junit.Test
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Product

class FiscalReceiptBuilderTest {
    /**
     * Each extra charge takes its VAT class from here: service C, tip E, packaging and card fee D.
     */
    private val config = PosConfig(fiscalServiceVatClass = VatClass.C, bacsisClasaTva = VatClass.E, taxeVatClass = VatClass.D)
    private val linii = listOf(
        CartLine(1, Product("1", "Pizza", "c", Money(1000), vatClass = VatClass.B), Qty.of(3.0), discount = Money(300)),
        CartLine(2, Product("2", "Apă", "c", Money(500)), Qty.of(1.5)),
    )
    private val totals = CartTotals(Money(3750), Money(570), Money(500), Money(200), Money(0), total = Money(3880))

    @Test fun linesChargesPaymentsAndCustomer() {
        // The payments 20.00 + 19.30 + 1.00 = 40.30 equal the total 38.80 plus the card fee 0.50
        // and packaging 1.00.
        val plata = Plata(cash = Money(2000), card = Money(1930), tichete = Money(100), taxaCard = Money(50), taxaAmbalare = Money(100))
        val client = FiscalCustomer("RO123", "Firma SRL")
        // The 10.0 reaches every line: Apă has no line discount yet comes out at -10%.
        val r = FiscalReceiptBuilder.build(linii, totals, config, plata, 10.0, client)
        // 3,00 pe linie + 10% din 27,00 = 5,70 din 30,00 → -19%
        assertEquals(FiscalLine("Pizza", VatClass.B, Money(1000), 3.0, -19.0), r.lines[0])
        // Apă's product sets no VAT class and is sent as A.
        assertEquals(FiscalLine("Apă", VatClass.A, Money(500), 1.5, -10.0), r.lines[1])
        assertEquals(listOf(
            FiscalLine("Taxa de serviciu 10%", VatClass.C, Money(500), 1.0),
            FiscalLine("Bacșiș", VatClass.E, Money(200), 1.0),
            FiscalLine("Taxa de ambalare", VatClass.D, Money(100), 1.0),
            FiscalLine("Comision card", VatClass.D, Money(50), 1.0),
        ), r.lines.drop(2))
        assertEquals(listOf(FiscalPayment(FiscalPaymentType.P0, Money(2000)), FiscalPayment(FiscalPaymentType.P1, Money(1930)),
            FiscalPayment(FiscalPaymentType.P3, Money(100))), r.payments)
        assertEquals(client, r.customer)
    }

    /**
     * Zero-amount charges add no lines. With no recorded payments, the whole 38.80 from totals,
     * not the 30.00 of the one line left, goes as cash.
     */
    @Test fun noDiscountNoRecordedPaymentsPaysTotalInCash() {
        val r = FiscalReceiptBuilder.build(linii.take(1).map { it.copy(discount = Money.ZERO) },
            totals.copy(serviceCharge = Money.ZERO, bacsis = Money.ZERO), config, Plata(), 0.0)
        assertEquals(null, r.lines.single().discountPercent)
        assertEquals(listOf(FiscalPayment(FiscalPaymentType.P0, Money(3880))), r.payments)
    }
}
