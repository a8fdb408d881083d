/*
 * Runs payments and register operations against CasaOderoSimulata, which listens on a local TCP
 * port. cfg points an Odero device at that port over TCP on 127.0.0.1. Each test builds a view
 * model and starts an action. It then waits with settle until the matching state flow (fiscal,
 * operatieCasa, operators or stareCasa) leaves its working state. Finally it checks that flow
 * along with what the register recorded in documente and sertarMinor. The register is closed after
 * every test; closing it earlier makes the register unreachable for the failure test.
 */
package ro.evvarel.pos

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
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.data.TipEveniment
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.stubs.CasaOderoSimulata

/** Payment, reports and register actions through the view model, the Odero driver and the register stand-in. */
@RunWith(RobolectricTestRunner::class)
class PosViewModelFiscalTest : PosViewModelTestBase() {
    /**
     * JUnit builds a new instance per test, so each test gets its own register. It is declared
     * before cfg because cfg reads its port.
     */
    private val casa = CasaOderoSimulata()
    private val cfg = PosConfig(fiscalDevice = FiscalDevice.ODERO, fiscalTransport = FiscalTransport.TCP,
        fiscalTcpHost = "127.0.0.1", fiscalTcpPort = casa.port)

    @After fun stop() = casa.close()

    /**
     * Waits for the Working state to end and returns the state it settled in.
     */
    private fun PosViewModel.asteapta(): FiscalUiState {
        settle { fiscal.value !is FiscalUiState.Working }
        return fiscal.value
    }

    @Test fun cashSaleIsPrintedJournaledQueuedAndTheBonCleared() {
        val vm = viewModel(cfg)
        vm.addProduct(Product("1", "Cafea", "", Money(1250)))
        vm.addProduct(Product("1", "Cafea", "", Money(1250)))
        // Two lines of 1250 come to 2500. The test expects receipt number "1", 2500 in the
        // register's drawer and one queued sale.
        vm.pay(Tender.CASH)
        assertEquals(FiscalUiState.Printed("1"), vm.asteapta())
        assertTrue(vm.ui.value.lines.isEmpty())
        assertEquals(2500L, casa.sertarMinor)
        settle { vm.ui.value.pendingSales == 1 }
        val vanzare = runBlocking { vm.jurnal.citeste() }.single { it.tip == TipEveniment.VANZARE }
        assertEquals(2500L to 1, vanzare.sumaMinor to vanzare.bon)
        vm.dismissFiscalDialog()
        assertEquals(FiscalUiState.Idle, vm.fiscal.value)
        // Only a bon cleared by hand is logged as cleared, not the one just paid.
        vm.addProduct(Product("1", "Cafea", "", Money(1250)))
        vm.clearCart()
        settle { runBlocking { vm.jurnal.citeste() }.any { it.tip == TipEveniment.GOLIRE_BON } }
        // Only the 1250 bon cleared by hand shows up; the paid 2500 bon does not.
        assertEquals(listOf(1250L), runBlocking { vm.jurnal.citeste() }.filter { it.tip == TipEveniment.GOLIRE_BON }.map { it.sumaMinor })
    }

    @Test fun invoiceClientGetsTheCifOnTheReceiptAndTheInvoiceOnRoll() {
        val vm = viewModel(cfg)
        vm.addProduct(Product("1", "Cafea", "", Money(1000)))
        val client = ClientFactura(nume = "Firma SRL", codFiscal = "RO123", sediu = "Str. Mare 1", oras = "Iași")
        // Builds a single card payment of 1000 and passes the company as the invoice client.
        vm.pay(CalculPlata.simpla(cfg, Money(1000), Tender.CARD), client)
        assertTrue(vm.asteapta() is FiscalUiState.Printed)
        // The register receives the receipt first, carrying the CIF, and then a non-fiscal
        // document with the company name.
        assertEquals(listOf("bon", "nefiscal"), casa.documente.map { it.tip })
        assertTrue(casa.documente[0].comanda.toString().contains("RO123"))
        assertTrue(casa.documente[1].comanda.toString().contains("Firma SRL"))
    }

    @Test fun failedReceiptKeepsTheBonForRetryCancelAndDismiss() {
        val vm = viewModel(cfg)
        vm.addProduct(Product("1", "Apă", "", Money(500)))
        // Closing the register before paying makes the send fail; the bon keeps its line so a
        // retry can reuse it.
        casa.close()
        vm.pay(Tender.CASH)
        val esec = vm.asteapta() as FiscalUiState.Failed
        assertEquals(Tender.CASH, esec.tender)
        assertEquals(1, vm.ui.value.lines.size)
        vm.retryPayment()
        // The retry fails too, since the register is still closed.
        assertTrue(vm.asteapta() is FiscalUiState.Failed)
        // Odero keeps no receipt open between commands, so cancelling succeeds without a number.
        vm.cancelOpenFiscalReceipt()
        assertEquals(FiscalUiState.Printed(null), vm.asteapta())
        vm.dismissFiscalDialog()
        assertEquals(FiscalUiState.Idle, vm.fiscal.value)
    }

    @Test fun registerConnectReportsCashMovesAndStuckDocument() {
        val vm = viewModel(cfg)
        vm.conecteazaCasa()
        settle { vm.stareCasa.value != PosViewModel.StareCasa.CONECTARE }
        assertEquals(PosViewModel.StareCasa.PREGATITA, vm.stareCasa.value)

        // Runs one action, waits for Lucreaza to end, then closes the result. Closing it lets the
        // next call start from a clean state.
        fun operatie(bloc: () -> Unit): OperatieCasaState {
            bloc()
            settle { vm.operatieCasa.value !is OperatieCasaState.Lucreaza }
            return vm.operatieCasa.value.also { vm.inchideOperatieCasa() }
        }
        assertTrue(operatie { vm.miscareNumerar(10000, intrare = true) } is OperatieCasaState.Reusita)
        // A zero amount is refused with a message. The document list below has no entry for it, so
        // nothing reached the register.
        assertEquals(OperatieCasaState.Esuata("Scrie o sumă mai mare ca zero."), operatie { vm.miscareNumerar(0, true) })
        assertTrue(operatie { vm.raportX() } is OperatieCasaState.Reusita)
        val z = operatie { vm.raportZ() } as OperatieCasaState.Reusita
        assertTrue(z.mesaj.startsWith("Raportul Z a fost tipărit."))
        assertEquals(listOf("numerar", "raport X", "raport Z"), casa.documente.map { it.tip })

        // Freeing the stuck document reports through the fiscal flow, not operatieCasa.
        vm.elibereazaDocumentulDeschis()
        assertTrue(vm.asteapta() is FiscalUiState.Printed)
        vm.readFiscalOperators()
        settle { vm.operators.value !is OperatorsUiState.Working }
        // Only leaving the working and idle states is checked, so either a list or a failure
        // passes.
        assertTrue(vm.operators.value !is OperatorsUiState.Idle)
        vm.dismissOperators()

        vm.deconecteazaCasa()
        assertEquals(PosViewModel.StareCasa.INACTIVA, vm.stareCasa.value)
        // Without a register the reason is shown and nothing is sent.
        val fara = viewModel(PosConfig())
        fara.conecteazaCasa()
        assertEquals(PosViewModel.StareCasa.INACTIVA, fara.stareCasa.value)
        assertTrue(fara.motivCasa.value!!.startsWith("Nicio casă de marcat"))
    }
}
