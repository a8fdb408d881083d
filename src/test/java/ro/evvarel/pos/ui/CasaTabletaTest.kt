package ro.evvarel.pos.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.FiscalUiState
import ro.evvarel.pos.PosViewModel
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.net.ApiClient
import ro.evvarel.pos.net.ApiSettings
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.net.NetResult
import ro.evvarel.pos.net.PairingPayload
import ro.evvarel.pos.stubs.ApiServer
import ro.evvarel.pos.stubs.CasaOderoSimulata

/** Payment, cash moves, the register rail and reports against the fiscal and back-office stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CasaTabletaTest : PosScreenTestBase() {
    /**
     * The simulated register: its port goes into cfg, and the tests read back its documente and
     * its drawer total sertarMinor.
     */
    private val casa = CasaOderoSimulata()
    private val server = ApiServer("facturis")
    /**
     * Base configuration: the fiscal device goes over TCP to the simulator's port on 127.0.0.1.
     * Tests derive from it with copy to add pairing or a master password.
     */
    private val cfg = PosConfig(fiscalDevice = FiscalDevice.ODERO, fiscalTransport = FiscalTransport.TCP,
        fiscalTcpHost = "127.0.0.1", fiscalTcpPort = casa.port)

    /**
     * Runs after every test: it closes the register and the server, then calls
     * BackendGestiune.uita().
     */
    @After fun stop() { casa.close(); server.close(); BackendGestiune.uita() }

    /**
     * Pairs with the stub server the way the app does. It parses the server's pairing code into
     * url, token and store, registers a register named "tableta-1", and returns settings that also
     * carry the register name the server sent back. The !! and the cast throw, and so fail the
     * test, if the code does not parse or the registration is not a Success.
     */
    private fun pereche(): ApiSettings = runBlocking {
        val cod = PairingPayload.parse(server.codImperechere)!!
        val s = ApiSettings(baseUrl = cod.url, token = cod.token, store = cod.store)
        s.copy(registerName = (ApiClient(s).register("tableta-1") as NetResult.Success).value.registerName)
    }

    /**
     * Waits until the fiscal state is Printed, then closes the result dialog so the next click
     * reaches the sale screen.
     */
    private fun PosViewModel.tiparit() {
        asteapta { fiscal.value is FiscalUiState.Printed }
        dismissFiscalDialog()
    }

    /**
     * One cash sale and one card sale. Both must print as receipts on the register and reach the
     * back office as invoices, and only the cash amount may go into the drawer.
     */
    @Test fun plataNumerarSiCardAjungLaCasaSiLaBackOffice() {
        catalog()
        val vm = porneste(cfg.copy(api = pereche()), gestiune = true)
        // Invoice count before the sales, so the later check counts only the two added here.
        val facturi = server.facturi.size
        rule.onNodeWithText("Espresso").performClick()
        rule.onNodeWithText("Încasează").performClick()
        // The pay button shows the cart total: Espresso is seeded at 8.5, shown as "8,50 lei".
        rule.onNodeWithText("Încasează 8,50 lei").performClick()
        vm.tiparit()
        rule.onNodeWithText("Latte").performClick()
        rule.onNodeWithText("Încasează").performClick()
        rule.onNodeWithText("Card").performClick()
        rule.onNodeWithText("Încasează 12,00 lei").performClick()
        vm.tiparit()
        assertEquals(listOf("bon", "bon"), casa.documente.map { it.tip })
        // The drawer is kept in minor units. The cash Espresso adds 850 (8,50 lei); the card Latte
        // at 12,00 lei adds nothing.
        assertEquals(850L, casa.sertarMinor)
        // Invoices reach the server asynchronously, so this waits instead of asserting at once.
        asteapta { server.facturi.size == facturi + 2 }
        assertTrue(vm.ui.value.lines.isEmpty())
    }

    /**
     * Opens the register-status dialog from the rail, reconnects, then moves cash in and out and
     * follows the drawer after each move.
     */
    @Test fun intrareIesireNumerarStareaCaseiSiReconectarea() {
        catalog()
        val vm = porneste(cfg)
        rule.onNodeWithText("Stare necunoscută.").performClick()
        rule.onNodeWithText("Starea casei").assertExists()
        rule.onNodeWithText("Reconectează").performClick()
        // Reconectează calls vm.conecteazaCasa through the wired actions; the test waits for the
        // PREGATITA state before moving cash.
        asteapta { vm.stareCasa.value == PosViewModel.StareCasa.PREGATITA }
        rule.onNodeWithText("Aparatul răspunde. Bonurile pleacă la casă.").assertExists()
        rule.onNodeWithText("Încasare / Depunere").performClick()
        rule.onNodeWithText("Suma (lei)").performTextInput("100")
        rule.onNodeWithText("Intrare numerar").performClick()
        // 100 lei in becomes 10000 minor units in the drawer.
        asteapta { casa.sertarMinor == 10000L }
        rule.onNodeWithText("Încasare / Depunere").performClick()
        rule.onNodeWithText("Suma (lei)").performTextInput("30")
        rule.onNodeWithText("Ieșire numerar").performClick()
        // 30 lei out: 10000 − 3000 = 7000.
        asteapta { casa.sertarMinor == 7000L }
    }

    @Test fun rapoarteleCerParolaMasterSiArataJurnalulSiTotalurileZilei() {
        catalog()
        // Only the hash of "9999" is stored in the config; typing "9999" later has to match it.
        val vm = porneste(cfg.copy(masterPasswordEnabled = true, masterPasswordHash = Parole.cripteaza("9999")))
        // The sale is made directly on the view model instead of through the screen, so this test
        // only clicks through the reports.
        vm.addProduct(vm.ui.value.catalog.first { it.name == "Latte" })
        vm.pay(Tender.CASH)
        vm.tiparit()
        rule.onNodeWithText("Rapoarte").performClick()
        rule.onNodeWithText("Parolă").performTextInput("9999")
        rule.onNodeWithText("Deblochează").performClick()
        // The reports fill in asynchronously, so this polls for up to 5000 ms instead of using a
        // plain assertExists.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Bonuri azi")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Încasat azi").assertExists()
        // The day's total and the sale's line in the journal.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("12,00 lei")).fetchSemanticsNodes().size >= 2 }
    }
}
