/*
 * Runs each test against CasaOderoSimulata on a local TCP port. The simulator records every
 * document it accepts with its JSON command and tracks the drawer, day sales, card payments and a
 * paper-out switch. Tests read those records to check what the driver sent, and check the driver's
 * results for successes, device refusals and a lost connection.
 */
package ro.evvarel.pos.fiscal

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.CalculPlata
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.net.SaleExport
import ro.evvarel.pos.stubs.CasaOderoSimulata

/** Bon, rapoarte și numerar prin FiscalDeviceHolder și driverul Odero, pe casa simulată din stubs/. */
@RunWith(RobolectricTestRunner::class)
class CasaOderoTest {
    private val casa = CasaOderoSimulata()
    private val config = PosConfig(fiscalDevice = FiscalDevice.ODERO, fiscalTransport = FiscalTransport.TCP,
        fiscalTcpHost = "127.0.0.1", fiscalTcpPort = casa.port)
    private val printer = FiscalDeviceHolder.get(ApplicationProvider.getApplicationContext(), config)

    @After fun stop() { FiscalDeviceHolder.release(); casa.close() }

    @Test fun receiptReportsAndCashThroughTheDriver() = runBlocking {
        assertTrue(printer.checkConnection(config) is FiscalResult.Success)
        // The operator set here comes back as the cashier in the sale's sysInfo.
        assertTrue(printer.programeazaOperator("Ana", config) is FiscalResult.Success)
        val cafea = CartLine(1, Product("1", "Cafea", "c", Money(1250)), Qty.of(2.0))
        val apa = CartLine(2, Product("2", "Apă", "c", Money(500)), Qty.of(1.0), discountProcent = 10.0)
        // Subtotal 2 × 12,50 + 5,00 = 30,00. Minus 10% of the water's 5,00, which is 0,50, this
        // gives 29,50.
        val totals = CartTotals(Money(3000), Money(50), Money.ZERO, vat = Money(0), total = Money(2950))
        // 50,00 cash against 29,50 owed leaves 20,50 change.
        val plata = CalculPlata.calculeaza(config, totals.total, cash = Money(5000))
        val bon = FiscalReceiptBuilder.build(listOf(cafea, apa), totals, config, plata, 0.0)

        val r = printer.printReceipt(bon, config) as FiscalResult.Success
        assertEquals("1", r.receiptNumber)
        val sale = casa.documente.single { it.tip == "bon" }.comanda.getJSONObject("sale")
        val produse = sale.getJSONArray("products")
        // The sale is sent with comma decimals: the price has two digits and the quantity three.
        // The discount goes as a negative value, and the payment is the full 50,00 tendered.
        assertEquals("12,50", produse.getJSONObject(0).getString("price"))
        assertEquals("2,000", produse.getJSONObject(0).getString("quantity"))
        assertEquals("-0,50", produse.getJSONObject(1).getString("discountValue"))
        assertEquals("50,00", sale.getJSONArray("paymentMethods").getJSONObject(0).getString("value"))
        // The drawer gains only 29,50, since the change goes back out.
        assertEquals(2950L, casa.sertarMinor)
        assertEquals("Ana", sale.getJSONObject("sysInfo").getString("cashier"))

        // An X report leaves the day's 29,50 in place, while the Z report below clears it.
        assertTrue(printer.printDailyReport(config, clearRegisters = false) is FiscalResult.Success)
        assertEquals(2950L, casa.vanzariZiMinor)
        assertTrue(printer.miscareNumerar(10000, intrare = true, config = config) is FiscalResult.Success)
        assertTrue(printer.miscareNumerar(5000, intrare = false, config = config) is FiscalResult.Success)
        // 2950 + 10000 in - 5000 out = 7950 in the drawer.
        assertEquals(7950L, casa.sertarMinor)
        val z = printer.printDailyReport(config, clearRegisters = true) as FiscalResult.Success
        assertEquals("Raport Z nr. 1", z.info)
        assertEquals(0L, casa.vanzariZiMinor)
        assertEquals(listOf("bon", "raport X", "numerar", "numerar", "raport Z"), casa.documente.map { it.tip })
    }

    @Test fun invoicePrintsAsNonFiscalText() = runBlocking {
        val vanzare = SaleExport("v1", "Casa 1", "2026-12-16T10:00:00", listOf(SaleExport.Line("1", "Cafea", 2.0, 1250, 2500, "A")),
            2500, 0, 0, 434, 2500, "CASH", plataDetaliu = "Numerar 25,00 lei", fiscalReceiptNumber = "17")
        // The invoice is composed as plain lines for the receipt roll and sent through the
        // non-fiscal path. The lines the simulator receives must equal the composed ones word for
        // word.
        val text = FacturaPeRola.compune(vanzare, ClientFactura("Firma SRL", "RO123"), config, "Magazin", "FCT", 5)
        assertTrue(printer.printNonFiscalText(text, config) is FiscalResult.Success)
        val randuri = casa.documente.single { it.tip == "nefiscal" }.comanda.getJSONObject("nonFiscalReceipt").getJSONArray("textLines")
        val tiparit = (0 until randuri.length()).map { randuri.getJSONObject(it).getString("printLine") }
        assertEquals(text, tiparit)
        assertTrue(tiparit.containsAll(listOf("CUI: RO123", "Bon fiscal: 17")))
        assertTrue(tiparit.any { it.startsWith("TOTAL") && it.endsWith("25,00 lei") })
    }

    @Test fun cardApprovedForAFailedReceiptIsNotChargedAgainAfterAnotherReceipt() = runBlocking {
        // Turns on card payment through the device for this test; the simulator counts each card
        // payment in plataCard.
        val cuCard = config.copy(oderoPlataCard = true)
        val paine = FiscalReceiptRequest(listOf(FiscalLine("Pâine", VatClass.B, Money(400), 1.0)),
            listOf(FiscalPayment(FiscalPaymentType.P1, Money(400))))
        val apa = FiscalReceiptRequest(listOf(FiscalLine("Apă", VatClass.B, Money(500), 1.0)),
            listOf(FiscalPayment(FiscalPaymentType.P0, Money(500))))
        // Out of paper, the card payment is approved but the receipt fails, and the error says the
        // card went through.
        casa.faraHartie = true
        val esuat = (printer.printReceipt(paine, cuCard) as FiscalResult.Failure).error
        assertTrue(esuat.message.startsWith("Plata cu cardul a trecut"))
        casa.faraHartie = false
        // Another customer pays cash before the card receipt is retried.
        assertTrue(printer.printReceipt(apa, cuCard) is FiscalResult.Success)
        assertTrue(printer.printReceipt(paine, cuCard) is FiscalResult.Success)
        // With another receipt in between, the retry prints without a second card payment, and the
        // failed attempt left no document.
        assertEquals(1, casa.plataCard.size)
        assertEquals(listOf("bon", "bon"), casa.documente.map { it.tip })
    }

    @Test fun deviceRefusalsBecomeFiscalErrors() = runBlocking {
        // The drawer starts empty, so taking out 1,00 is refused. The refusal is reported as a
        // DEVICE error carrying the device's reason.
        val prea = printer.miscareNumerar(100, intrare = false, config = config) as FiscalResult.Failure
        assertEquals(FiscalError.Kind.DEVICE, prea.error.kind)
        assertEquals("Nu sunt destui bani în sertar pentru a scoate 1,00 lei.", prea.error.message)
        val scurt = FiscalReceiptRequest(listOf(FiscalLine("Pâine", VatClass.B, Money(400), 1.0)),
            listOf(FiscalPayment(FiscalPaymentType.P0, Money(300))))
        // 400 owed against 300 paid is refused with code 2.
        val e = (printer.printReceipt(scurt, config) as FiscalResult.Failure).error
        assertEquals(FiscalError.Kind.DEVICE, e.kind)
        assertEquals("Casa a refuzat: plata nu acoperă totalul (cod 2, FR_PAYMENT_SHORT).", e.message)
        casa.close()
        // With the simulator closed, the report fails as a CONNECTION error. The refused
        // operations recorded no document.
        val jos = (printer.printDailyReport(config, true) as FiscalResult.Failure).error
        assertEquals(FiscalError.Kind.CONNECTION, jos.kind)
        assertTrue(casa.documente.isEmpty())
    }
}
