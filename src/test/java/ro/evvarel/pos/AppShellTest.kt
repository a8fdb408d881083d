package ro.evvarel.pos

import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.OperatorPos
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.stubs.CasaOderoSimulata
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Imprimanta
import java.util.concurrent.atomic.AtomicLong
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ro.evvarel.pos.stubs.PrinterServer
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.license.LicenseStage
import ro.evvarel.pos.license.LicenseToken
import ro.evvarel.pos.license.LicenseUi
import ro.evvarel.pos.license.LicenseViewModel
import ro.evvarel.pos.ui.catalog.CatalogViewModel
import ro.evvarel.pos.ui.common.reguliCompose
import ro.evvarel.pos.ui.theme.PosTheme

/** The app shell behind the licence: PosAppContent composed with a licensed LicenseUi and the real view models. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppShellTest : PosViewModelTestBase() {
    private val reguli = reguliCompose()
    @get:Rule val lant = reguli.first
    private val rule = reguli.second

    private val licenta = mutableStateOf(LicenseUi(faza = LicenseStage.ACTIVA))
    private val ecran = mutableStateOf(Screen.POS)
    private val deblocat = mutableStateOf(false)

    private fun porneste(vm: PosViewModel, fiscal: State<FiscalUiState>? = null) {
        val licVm = LicenseViewModel(app)
        val catVm = CatalogViewModel(app)
        rule.setContent {
            PosTheme {
                PosAppContent(AtomicLong(0), licVm, vm.config.collectAsState().value, vm, licenta,
                    vm.ui.collectAsState(), vm.operatoriSedona.collectAsState(), vm.loginSedona.collectAsState(),
                    vm.eroareOperatoriSedona.collectAsState(), ecran, catVm, vm.tiparire.collectAsState(),
                    vm.stareCasa.collectAsState(), vm.motivCasa.collectAsState(), deblocat,
                    vm.operatieCasa.collectAsState(), vm.operators.collectAsState(), vm.gestiuni.collectAsState(),
                    fiscal ?: vm.fiscal.collectAsState(), vm.net.collectAsState())()
            }
        }
        rule.waitForIdle()
    }

    private fun text(t: String) = rule.onNodeWithText(t, substring = true, ignoreCase = true)

    @Test fun lockScreenLoginThenNavigationBehindTheSettingsLock() {
        val vm = viewModel(PosConfig(operatori = listOf(OperatorPos("Ion", Parole.cripteaza("42"))),
            masterPasswordEnabled = true, masterPasswordHash = Parole.cripteaza("1234")))
        porneste(vm)
        rule.onNodeWithText("Parolă").performTextInput("7")
        text("Intră").performClick()
        text("Parolă greșită.").assertExists()
        rule.onNodeWithText("Parolă").performTextInput("42")
        text("Intră").performClick()
        assertEquals("Ion", vm.ui.value.operator)

        rule.onNodeWithContentDescription("Setări").performClick()
        text("Setări blocate").assertExists()
        rule.onNodeWithText("Parolă").performTextInput("1234")
        text("Deblochează").performClick()
        assertEquals(Screen.SETTINGS to true, ecran.value to deblocat.value)
        for ((buton, tinta) in listOf("Produse" to Screen.PRODUSE, "Categorii" to Screen.CATEGORII, "Cote TVA" to Screen.COTE_TVA)) {
            text("Produse și categorii").performClick()
            rule.onNodeWithText(buton).performClick()
            assertEquals(tinta, ecran.value)
            rule.onAllNodesWithContentDescription("Înapoi")[0].performClick()
            assertEquals(Screen.SETTINGS, ecran.value)
        }
        rule.onAllNodesWithContentDescription("Înapoi")[0].performClick()
        // Leaving settings locks them again.
        assertEquals(Screen.POS to false, ecran.value to deblocat.value)
    }

    @Test fun licenceWarningBannerOpensSettings() {
        licenta.value = LicenseUi(faza = LicenseStage.EXPIRA_CURAND, zileRamase = 5)
        porneste(viewModel(PosConfig()))
        text("5 zile").performClick()
        assertEquals(Screen.SETTINGS, ecran.value)
    }

    @Test fun fiscalNetworkPrintAndWarningDialogs() {
        val casa = CasaOderoSimulata()
        val cfg = PosConfig(fiscalDevice = FiscalDevice.ODERO, fiscalTransport = FiscalTransport.TCP,
            fiscalTcpHost = "127.0.0.1", fiscalTcpPort = casa.port)
        val vm = viewModel(cfg)
        porneste(vm)
        fun esec() { settle { vm.fiscal.value is FiscalUiState.Failed }; rule.waitForIdle() }
        // The register refuses a payment short of the total: the receipt can be cancelled.
        vm.addProduct(Product("1", "Apă", "", Money(500)))
        vm.pay(Plata(cash = Money(300)))
        esec()
        text("Anulează bon").performClick()
        settle { vm.fiscal.value is FiscalUiState.Printed }
        rule.waitForIdle()
        text("OK").performClick()
        assertEquals(FiscalUiState.Idle, vm.fiscal.value)
        // A register that does not answer: retry, then give up.
        casa.close()
        vm.pay(Tender.CASH)
        esec()
        text("Reîncearcă").performClick()
        esec()
        text("Renunță").performClick()
        assertEquals(FiscalUiState.Idle, vm.fiscal.value)

        vm.testApiConnection()
        settle { vm.net.value is NetUiState.Failed }
        rule.waitForIdle()
        text("Închide").performClick()
        assertEquals(NetUiState.Idle, vm.net.value)

        val imp = Imprimanta("k", "Bar", adresa = "127.0.0.1", port = 1, caImagine = false)
        vm.salveazaTiparire(ConfigTiparire(imprimante = listOf(imp), imprimantaNota = "k"))
        settle { vm.tiparire.value.imprimante.isNotEmpty() }
        vm.tiparesteNotaComenzii()
        settle { vm.ui.value.tiparireEsuate.isNotEmpty() }
        rule.waitForIdle()
        text("Eroare la tipărire").assertExists()
        text("OK").performClick()
        settle { vm.ui.value.tiparireEsuate.size == 1 }
        rule.waitForIdle()
        text("Renunță").performClick()
        assertTrue(vm.ui.value.tiparireEsuate.isEmpty())

        vm.testImprimanta(imp)
        settle { vm.ui.value.mesajTiparire != null }
        rule.waitForIdle()
        text("OK").performClick()
        assertNull(vm.ui.value.mesajTiparire)

        vm._ui.value = vm.ui.value.copy(avertisment = "Stoc insuficient")
        rule.waitForIdle()
        text("Informare").assertExists()
        text("OK").performClick()
        assertNull(vm.ui.value.avertisment)
    }

    @Test fun paymentInProgressOverlay() {
        porneste(viewModel(PosConfig()), fiscal = mutableStateOf(FiscalUiState.Working))
        text("Încasare în curs").assertExists()
    }

    @Test fun layoutPickedInSettingsShowsOnTheSalesScreen() {
        licenta.value = LicenseUi(faza = LicenseStage.ACTIVA, tip = LicenseToken.TIP_STANDARD)
        val vm = viewModel(PosConfig())
        porneste(vm)
        rule.onNodeWithContentDescription("Setări").performClick()
        text("Ecranul de vânzare, temă").performClick()
        text("Celelalte layout-uri sunt cuprinse în licența Full").assertExists()
        rule.onAllNodes(isSelectable() and isNotEnabled()).assertCountEquals(2)

        licenta.value = LicenseUi(faza = LicenseStage.ACTIVA)
        rule.waitForIdle()
        rule.onAllNodes(isSelectable())[1].performClick()
        settle { vm.config.value.layout == PosLayout.SCAN_FIRST }
        rule.onAllNodesWithContentDescription("Înapoi")[0].performClick()
        rule.waitForIdle()
        text("Scanează sau caută").assertExists()
    }

    /** A printer added in Settings prints as an image: its test ticket reaches the printer as a raster of sane size. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun testPrintOfAnImagePrinterAddedInSettings() = PrinterServer().use { imprimanta ->
        porneste(viewModel(PosConfig()))
        rule.onNodeWithContentDescription("Setări").performClick()
        text("Bucătărie, bar, nota").performClick()
        rule.onNodeWithText("Nume imprimantă").performTextInput("Bar 1")
        rule.onNodeWithText("Adresa IP").performTextInput("127.0.0.1")
        rule.onNodeWithText("Port").performTextReplacement(imprimanta.port.toString())
        text("Adaugă imprimanta").performClick()
        rule.waitForIdle()
        text("Probă Bar 1").performClick()
        val date = imprimanta.urmatoarea()!!
        // Each band of the image: GS v 0 m, width in bytes, band height, then the dots.
        var i = 0
        var latime = 0
        var inaltime = 0
        while (i + 8 <= date.size) {
            if (date[i] == 0x1D.toByte() && date[i + 1] == 'v'.code.toByte() && date[i + 2] == '0'.code.toByte()) {
                latime = (date[i + 4].toInt() and 0xFF) + (date[i + 5].toInt() and 0xFF) * 256
                val banda = (date[i + 6].toInt() and 0xFF) + (date[i + 7].toInt() and 0xFF) * 256
                inaltime += banda
                i += 8 + latime * banda
            } else i++
        }
        assertEquals(576, latime * 8)
        // The test ticket (width marker, kitchen ticket, two bill notes) is about a hundred lines.
        assertTrue("height $inaltime", inaltime in 1000..5000)
        settle { rule.onAllNodesWithText("Biletul de probă a plecat", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun registerTestInSettingsShowsItsAnswer() = CasaOderoSimulata().use { casa ->
        val vm = viewModel(PosConfig(fiscalDevice = FiscalDevice.ODERO, fiscalTransport = FiscalTransport.TCP,
            fiscalTcpHost = "127.0.0.1", fiscalTcpPort = casa.port))
        porneste(vm)
        rule.onNodeWithContentDescription("Setări").performClick()
        text("Aparat, conectare").performClick()
        rule.onNodeWithText("Testează").performClick()
        settle { rule.onAllNodesWithText("Casa de marcat răspunde").fetchSemanticsNodes().isNotEmpty() }
        text("OK").performClick()
        rule.onNodeWithText("Port").performTextReplacement("1")
        settle { vm.config.value.fiscalTcpPort == 1 }
        rule.onNodeWithText("Testează").performClick()
        settle { rule.onAllNodesWithText("Eroare casă de marcat").fetchSemanticsNodes().isNotEmpty() }
    }
}
