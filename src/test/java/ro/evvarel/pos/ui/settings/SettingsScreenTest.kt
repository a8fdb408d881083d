/*
 * Exercises SettingsScreen bound to a real PosViewModel. Each test opens one section, drives it
 * through visible texts and field labels, and then waits until the view model's config, ui or
 * printing state shows the effect. Setari wires the callbacks the way the app does, except that
 * navigation only appends a name to navigare. Servers from stubs/ answer the pairing, register,
 * printer, licence and update calls, and Alegere answers the file pickers. The helpers find nodes
 * by text, label or switch order, so renaming a label or reordering switches changes which node a
 * test hits.
 */
package ro.evvarel.pos.ui.settings

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.OperatieCasaState
import ro.evvarel.pos.PosViewModel
import ro.evvarel.pos.PosViewModelTestBase
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.PosDatabase
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.ui.common.reguliCompose
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.FiscalUiState
import ro.evvarel.pos.NetUiState
import ro.evvarel.pos.OperatorsUiState
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.GridDensity
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.ThemeMode
import ro.evvarel.pos.config.TipDiscount
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.license.LicenseStore
import ro.evvarel.pos.stubs.ApiServer
import ro.evvarel.pos.stubs.CasaOderoSimulata
import ro.evvarel.pos.stubs.LicenseServer
import ro.evvarel.pos.stubs.PrinterServer
import ro.evvarel.pos.stubs.StandInKeyStoreProvider
import ro.evvarel.pos.stubs.UpdateServer
import ro.evvarel.pos.tiparire.MarimeText
import ro.evvarel.pos.ui.sala.ScaraPlan
import ro.evvarel.pos.update.Actualizari

/** The settings screen with the real view model, section by section, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1600dp-h2600dp-mdpi")
class SettingsScreenTest : PosViewModelTestBase() {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second
    /**
     * Navigation callbacks append a fixed name here, so tests can assert where the screen asked to
     * go without leaving it.
     */
    private val navigare = mutableListOf<String>()

    /** Wires SettingsScreen to the view model the way the app's content does. */
    @Composable
    private fun Setari(vm: PosViewModel) {
        // Each flow is collected as Compose state, so any change in the view model recomposes
        // SettingsScreen with fresh values.
        val config by vm.config.collectAsState()
        val ui by vm.ui.collectAsState()
        val operatie by vm.operatieCasa.collectAsState()
        val operatori by vm.operators.collectAsState()
        val gestiuni by vm.gestiuni.collectAsState()
        val tiparire by vm.tiparire.collectAsState()
        // Most callbacks are method references on vm. vm is also passed as an argument, so the
        // screen reaches more of the view model than these callbacks.
        SettingsScreen(
            config = config, onBack = { navigare += "pos" },
            onTestaConexiuneaCasa = vm::testFiscalConnection, operatieInCurs = operatie, onRaportX = vm::raportX,
            onRaportZ = vm::raportZ, onOperatieNumerar = vm::miscareNumerar, onAnuleazaOperatieCasa = vm::inchideOperatieCasa,
            onFlushOutbox = { vm.flushOutbox() }, onReincarcaCatalog = { vm.syncCatalog() }, pendingSales = ui.pendingSales,
            operators = operatori, onReincarcaOperatori = vm::readFiscalOperators,
            onEditService = { navigare += "produse" }, onEditCategories = { navigare += "categorii" },
            onEditCategorySettings = { navigare += "tva" }, poateGestiune = true, poateAlegeLayout = true, catalog = ui.catalog,
            categories = ui.categories, gestiuni = gestiuni, onSincronizeazaFirma = { vm.sincronizeazaFirma(false) },
            planSala = ui.planSala, onActualizeazaPlanSala = vm::salveazaPlanulSalii, tiparire = tiparire,
            onConfigTiparire = vm::salveazaTiparire, onProbaImprimanta = vm::testImprimanta, vm = vm,
        )
    }

    /**
     * Builds the view model through the base class, shows the screen and opens the section by
     * clicking its summary text. The caller keeps the returned vm to assert on its state.
     */
    private fun deschide(config: PosConfig, sectiune: SettingsSection, gestiune: Boolean = false): PosViewModel {
        val vm = viewModel(config, gestiune)
        rule.setContent { Setari(vm) }
        click(sectiune.rezumat)
        return vm
    }

    /**
     * Clicks the i-th node whose text equals text. It fails if fewer than i + 1 nodes match.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performClick()
    /** The last node with [text]: an open menu's entry comes after the field that shows the same value. */
    private fun alege(text: String) = rule.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
    /**
     * Finds editable nodes whose text semantics include eticheta, so a field is found by its
     * label. i picks among fields that share a label, and performTextReplacement replaces the
     * whole value.
     */
    private fun scrie(eticheta: String, text: String, i: Int = 0) =
        rule.onAllNodes(hasSetTextAction() and hasText(eticheta))[i].performTextReplacement(text)
    /**
     * Switches are counted in semantics order, so index 0 is the first switch of the open section.
     */
    private fun comutator(i: Int) = rule.onAllNodes(isToggleable())[i].performClick()
    /**
     * Polls cond through the base class's settle with a 15_000 limit, then lets Compose go idle so
     * the screen shows the state the condition saw.
     */
    private fun asteapta(cond: () -> Boolean) { settle(15_000, cond); rule.waitForIdle() }
    /**
     * Uses a substring match, so text inside a longer message also counts.
     */
    private fun arata(text: String) = asteapta { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A local catalogue in Room: one category with one product. */
    private fun catalogLocal() = thread {
        // Room refuses clearAllTables on the main thread, where these tests run. The seeding
        // therefore runs on a new thread, and join() blocks until it ends.
        val db = PosDatabase.get(app)
        db.clearAllTables()
        runBlocking {
            // insereaza returns the new category's id, which is passed next as idCategorie.
            val cat = db.catalog().insereaza(CategorieRow(nume = "Băuturi"))
            db.catalog().insereaza(ProdusRow(nume = "Espresso", valoareCuTva = 9.0, cotaTva = "9", cod = "E1", idCategorie = cat))
        }
    }.join()

    @Test fun sectionsListAndBack() {
        deschide(PosConfig(), SettingsSection.MODULE)
        // Every section's summary must appear in the list of sections.
        SettingsSection.entries.forEach { rule.onNodeWithText(it.rezumat).assertExists() }
        rule.onNodeWithContentDescription("Înapoi").performClick()
        assertEquals(listOf("pos"), navigare)
    }

    /**
     * The test walks pairing, the API check, catalogue sync, outbox send, company sync and the
     * stock-location choice in that order. Each step waits for the previous step's effect, and use
     * closes the server at the end.
     */
    @Test fun pairsTestsSyncsSendsAndChoosesTheStockLocation() = ApiServer("facturis").use { s ->
        val vm = deschide(PosConfig(), SettingsSection.SERVER, gestiune = true)
        // A sale made before the link exists waits in the outbox.
        vm.addProduct(Product("x", "Cafea", "", Money(1000)))
        vm.pay(Tender.CASH)
        // The wait makes sure the sale is counted before the send button is looked up, because
        // that button's label carries the count.
        asteapta { vm.ui.value.pendingSales == 1 }
        scrie("Cod de asociere", "nu e un cod")
        click("Aplică codul")
        rule.onNodeWithText("Codul nu e valid.").assertExists()
        // With the server's real pairing code, the config receives the server's token.
        scrie("Cod de asociere", s.codImperechere)
        click("Aplică codul")
        asteapta { vm.config.value.api.token == s.token }
        click("Asociere")
        // Asociere fills in the register name and loads two stock locations.
        asteapta { vm.config.value.api.registerName == "Casa 1" && vm.gestiuni.value.size == 2 }
        arata("Firma Test SRL")
        click("Testează API")
        // A successful API check leaves a Paired state whose store text starts with the server's
        // reply.
        asteapta { (vm.net.value as? NetUiState.Paired)?.store?.startsWith("Serverul răspunde") == true }
        click("Sincronizează catalogul")
        asteapta { vm.ui.value.catalog.isNotEmpty() }
        // The label includes the pending count, which is 1 from the sale made above.
        click("Trimite vânzările (1)")
        asteapta { vm.ui.value.pendingSales == 0 }
        click("Sincronizează firma")
        asteapta { vm.net.value is NetUiState.Paired }
        click("Magazin")
        // Clicking Magazin opens the stock-location menu. alege picks the Depozit entry, which the
        // config then stores with id 2.
        alege("Depozit")
        asteapta { vm.config.value.api.idGestiune == 2 && vm.config.value.api.numeGestiune == "Depozit" }
    }

    @Test fun registerOverTcpReportsCashReleaseAndOperators() = CasaOderoSimulata().use { casa ->
        val vm = deschide(PosConfig(), SettingsSection.FISCAL)
        click("Fără casă de marcat")
        // The field showing the current value opens the device menu, and alege clicks the menu
        // entry.
        alege("Beko / OderoPOS")
        asteapta { vm.config.value.fiscalDevice == FiscalDevice.ODERO }
        scrie("IP-ul casei", "127.0.0.1")
        asteapta { vm.config.value.fiscalTcpHost == "127.0.0.1" }
        scrie("Port", casa.port.toString())
        // Checking the host again after the port write shows that saving one field keeps the
        // other.
        asteapta { vm.config.value.fiscalTcpHost == "127.0.0.1" && vm.config.value.fiscalTcpPort == casa.port }
        // Waits for either end state, then casts to Reusita, so an Esuata result fails the test
        // with a ClassCastException. The message must be on screen, and Închide dismisses it
        // before the next operation.
        fun gata(): String { asteapta { vm.operatieCasa.value.let { it is OperatieCasaState.Reusita || it is OperatieCasaState.Esuata } }
            return (vm.operatieCasa.value as OperatieCasaState.Reusita).mesaj.also { arata(it); click("Închide") } }
        click("Raport X")
        gata()
        click("Raport Z")
        // Raport Z asks for a confirmation before it prints.
        click("Tipărește")
        gata()
        scrie("Sumă numerar (lei)", "50")
        click("Introducere")
        gata()
        scrie("Sumă numerar (lei)", "20")
        click("Scoatere")
        gata()
        assertEquals(listOf("raport X", "raport Z", "numerar", "numerar"), casa.documente.map { it.tip })
        // 50 lei in and 20 lei out leave 30 lei in the drawer, which the register holds as 3000
        // minor units.
        assertEquals(3000L, casa.sertarMinor)
        click("Debug")
        click("Eliberează casa blocată")
        // Releasing a blocked register ends in Printed with no receipt number.
        asteapta { vm.fiscal.value == FiscalUiState.Printed(null) }
        click("Citește operatorii")
        // Either outcome is accepted, so the check is that reading the operators finishes.
        asteapta { vm.operators.value is OperatorsUiState.Loaded || vm.operators.value is OperatorsUiState.Failed }
    }

    /**
     * The editor buttons only report navigation. The export button appears only after the source
     * is switched to local.
     */
    @Test fun catalogueSourceAndTheEditorButtons() {
        val vm = deschide(PosConfig(), SettingsSection.CATALOG)
        click("Produse"); click("Categorii"); click("Cote TVA")
        assertEquals(listOf("produse", "categorii", "tva"), navigare)
        rule.onNodeWithText("Exportă nomenclator").assertDoesNotExist()
        click("Programul de facturare")
        alege("Local, pe tabletă")
        asteapta { vm.config.value.catalogSource == CatalogSource.LOCAL }
        rule.onNodeWithText("Exportă nomenclator").assertExists()
    }

    /** Hands every file picker the same file, as a user choosing it would. */
    private class Alegere(val fisier: File) : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // The Uri goes straight to dispatchResult and skips the contract's parseResult, so it
            // fits contracts whose result is a Uri. The save picker and the open picker both get
            // the same file.
            dispatchResult(requestCode, Uri.fromFile(fisier))
        }
    }

    @Test fun excelExportThenImportOfTheLocalCatalogue() {
        // The seeded catalogue holds one product, so the export message reports 1.
        catalogLocal()
        val vm = viewModel(PosConfig(catalogSource = CatalogSource.LOCAL))
        // The file is deleted first, so a non-zero length afterwards shows that this export wrote
        // it.
        val zip = File(app.cacheDir, "nomenclator.zip").apply { delete() }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry: ActivityResultRegistry = Alegere(zip) }
        // Providing the owner through LocalActivityResultRegistryOwner makes launchers registered
        // in this composition use Alegere.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { Setari(vm) } }
        click(SettingsSection.CATALOG.rezumat)
        click("Exportă nomenclator")
        arata("Exportate 1 produse")
        assertTrue(zip.length() > 0)
        // The import reads back the file the export wrote, and replacing everything ends with the
        // completion message.
        click("Importă fișier")
        arata("Confirmă importul")
        click("Înlocuiește tot")
        arata("Import finalizat")
    }

    @Test fun noteLogoChosenAndAnUnreadableOneLeftOut() {
        val vm = viewModel(PosConfig())
        // The file is deleted and not yet rewritten, so the first pick hands over a Uri that
        // cannot be read.
        val poza = File(app.cacheDir, "logo.png").apply { delete() }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry: ActivityResultRegistry = Alegere(poza) }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { Setari(vm) } }
        click(SettingsSection.IMPRIMANTE.rezumat)
        // An image that can no longer be read leaves the note without a logo, and the button free.
        click("Alege logo")
        // assertIsEnabled throws while the button is disabled. runCatching turns that into a
        // condition that is polled until the pick has ended.
        asteapta { runCatching { rule.onNodeWithText("Alege logo").assertIsEnabled() }.isSuccess }
        assertNull(vm.tiparire.value.logoNota)
        // An 8 by 4 PNG is written to the same path, so the second pick reads a real image.
        poza.outputStream().use { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Alege logo")
        asteapta { vm.tiparire.value.logoNota != null }
        // With a logo set, the option to go without one appears.
        rule.onNodeWithText("Fără logo").assertExists()
    }

    /**
     * PrinterServer's port becomes the new printer's address. The local catalogue supplies the
     * product searched later.
     */
    @Test fun networkPrinterDepartmentsRoutingExceptionsNoteAndLook() = PrinterServer().use { imprimanta ->
        catalogLocal()
        val vm = deschide(PosConfig(catalogSource = CatalogSource.LOCAL), SettingsSection.IMPRIMANTE)
        // The catalogue must be loaded before the product search can find Espresso.
        asteapta { vm.ui.value.catalog.isNotEmpty() }
        scrie("Nume imprimantă", "Bar 1")
        scrie("Adresa IP", "127.0.0.1")
        scrie("Port", imprimanta.port.toString())
        click("Adaugă imprimanta")
        asteapta { vm.tiparire.value.imprimante.size == 1 }
        // The generated id is read back so the later routing choices can be checked against it.
        val id = vm.tiparire.value.imprimante.single().id
        click("Fără imprimantă")
        alege("Bar 1")
        // Fără imprimantă is the first department's printer field. Choosing Bar 1 links that
        // department to the printer's id.
        asteapta { vm.tiparire.value.departamente[0].imprimantaId == id }
        scrie("Departament nou", "Terasă")
        click("Adaugă departamentul")
        // Two departments exist by default, and the new one is appended third.
        asteapta { vm.tiparire.value.departamente.map { it.nume } == listOf("Bucătărie", "Bar", "Terasă") }
        click("Implicit")
        alege("Bar")
        // Routing the category to Bar stores a single map entry whose value is "bar".
        asteapta { vm.tiparire.value.categorii.values.toList() == listOf("bar") }
        // Typing esp narrows the product list, so the first Ca în categorie field is Espresso's.
        scrie("Caută produs", "esp")
        click("Ca în categorie")
        alege("Terasă")
        // The product override stores the id of the third department, Terasă.
        asteapta { vm.tiparire.value.produse.values.toList() == listOf(vm.tiparire.value.departamente[2].id) }
        click("Niciuna")
        alege("Bar 1")
        // Niciuna is the receipt-note printer field, which then holds the printer's id.
        asteapta { vm.tiparire.value.imprimantaNota == id }
        click("Mare")
        alege("Foarte mare")
        asteapta { vm.tiparire.value.marimeProduse == MarimeText.FOARTE_MARE }
        click("Șterge Bar 1")
        // The delete button's label includes the printer's name, and deleting it empties the
        // printer list.
        asteapta { vm.tiparire.value.imprimante.isEmpty() }
    }

    @Test fun feesSwitchedOnWithAValue() {
        val vm = deschide(PosConfig(), SettingsSection.TAXE)
        // Switch 0 is the card fee switch. The value is written only after the switch is on.
        comutator(0)
        asteapta { vm.config.value.taxaCard.activa }
        scrie("Valoare", "2.5")
        asteapta { vm.config.value.taxaCard.valoare == 2.5 }
    }

    @Test fun discountRulesAddedEditedInEachKindAndDeleted() {
        val vm = deschide(PosConfig(), SettingsSection.DISCOUNT)
        click("Adaugă o regulă")
        scrie("Nume regulă", "Happy hour")
        scrie("Valoare", "10")
        click("Salvează regula")
        // Saving the new rule must produce exactly one rule, with value 10.0.
        asteapta { vm.config.value.discounturi.singleOrNull()?.let { it.nume == "Happy hour" && it.valoare == 10.0 } == true }
        // Each TipDiscount kind is chosen in turn on the same rule, so the loop covers every kind
        // while the rule count stays at one.
        TipDiscount.entries.forEach { tip ->
            rule.onNodeWithContentDescription("Editează").performClick()
            // The last node with the kind's title is the menu entry. It is scrolled into view
            // before the click.
            rule.onAllNodesWithText(tip.titlu).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
            click("Salvează regula")
            asteapta { vm.config.value.discounturi.single().tip == tip }
        }
        rule.onNodeWithContentDescription("Șterge").performClick()
        asteapta { vm.config.value.discounturi.isEmpty() }
    }

    @Test fun layoutAndLook() {
        val vm = deschide(PosConfig(), SettingsSection.ASPECT)
        click("Sistem")
        // Sistem is the current theme field, and choosing Închisă sets DARK.
        alege("Închisă")
        asteapta { vm.config.value.themeMode == ThemeMode.DARK }
        click("Automat (după lățimea ecranului)")
        // The menu label is built from the density's column count, the same way the screen shows
        // it.
        alege(GridDensity.FIVE.let { "${it.columns} pe rând" })
        asteapta { vm.config.value.gridDensity == GridDensity.FIVE }
        // Switch 0 moves the cart to the left. Switch 1 turns product images off, so they start
        // on.
        comutator(0)
        asteapta { vm.config.value.cartOnLeft }
        comutator(1)
        asteapta { !vm.config.value.showProductImages }
    }

    @Test fun tablePlanEditedSavedAndLoadedAgain() {
        val vm = deschide(PosConfig(), SettingsSection.MESE)
        // Reads the first zone's objects fresh from ui state on each call. inainte is the count
        // before, so each add shows as one more.
        fun obiecte() = vm.ui.value.planSala.zone[0].obiecte
        val inainte = obiecte().size
        click("Masă")
        asteapta { obiecte().size == inainte + 1 }
        val masa = obiecte().last()
        click("Rotește")
        // Rotește turns the new table to 90, and Mărește widens it by 20 plan units.
        asteapta { obiecte().last().rot == 90 }
        click("Mărește")
        asteapta { obiecte().last().w == masa.w + 20 }
        click("Perete")
        asteapta { obiecte().size == inainte + 2 }
        // The new wall is selected: a drag on the map moves it.
        val perete = obiecte().last()
        val plan = rule.onNodeWithTag("planSala")
        // ScaraPlan.potrivita fits the plan into the node's pixel size and gives the scale s and
        // the offsets ox and oy. pe maps plan coordinates to pixels: with s = 2 and ox = 10, a
        // plan x of 50 lands at pixel 110.
        val scara = plan.fetchSemanticsNode().size.let { ScaraPlan.potrivita(it.width.toFloat(), it.height.toFloat()) }
        fun pe(x: Float, y: Float) = Offset(x * scara.s + scara.ox, y * scara.s + scara.oy)
        val centru = pe(perete.x + perete.w / 2f, perete.y + perete.h / 2f)
        // The drag moves down 200 plan units in two steps, so the wall's y should grow by 200.
        plan.performTouchInput { down(centru); moveTo(centru + Offset(0f, 100 * scara.s)); moveTo(centru + Offset(0f, 200 * scara.s)); up() }
        asteapta { obiecte().last().y == perete.y + 200 }
        // With multiple selection the table joins the wall, and both align on the top one.
        click("Selecție multiplă")
        val m = obiecte().first { it.id == masa.id }
        // A click on the table's centre adds it to the selection that already holds the wall.
        plan.performTouchInput { click(pe(m.x + m.w / 2f, m.y + m.h / 2f)) }
        click("Aliniază sus")
        // After aligning, the table and the wall share one y.
        asteapta { obiecte().filter { it.id == masa.id || it.id == perete.id }.map { it.y }.distinct().size == 1 }
        click("Ușă")
        asteapta { obiecte().size == inainte + 3 }
        // The plan is stored: a new view model reads it back.
        val salvat = vm.ui.value.planSala
        // A second PosViewModel reads the stored plan. Its scope is cancelled in finally so its
        // coroutines stop when the test ends.
        val alt = PosViewModel(app)
        try { asteapta { alt.ui.value.planSala == salvat } } finally { alt.viewModelScope.cancel() }
    }

    @Test fun operatorsPasswordsAndTheSettingsLock() {
        val vm = deschide(PosConfig(), SettingsSection.PAROLE)
        scrie("Nume", "Ana")
        click("Adaugă")
        // Adding an operator by name lists it, and its delete button then removes it.
        asteapta { vm.config.value.operatori.map { it.nume } == listOf("Ana") }
        rule.onNodeWithContentDescription("Șterge Ana").performClick()
        asteapta { vm.config.value.operatori.isEmpty() }
        // The operator's own password field comes first; a block whose password is set changes its labels.
        for (i in 0..1) {
            // Index 1 skips the first Parolă field, the operator's own. The confirm field's index
            // follows the loop.
            scrie("Parolă", "1234", 1)
            scrie("Confirmă parola", "1234", i)
            click("Salvează parola")
        }
        // A password set switches its lock on; the switch turns the settings lock off and on again.
        asteapta { vm.config.value.masterLockat && vm.config.value.stergereLockata }
        // The stored value is a hash, so it is checked with Parole.verifica rather than compared
        // to the text.
        assertTrue(Parole.verifica("1234", vm.config.value.masterPasswordHash))
        // The master switch is the next to last: the operators card shows its own switch only for some back-offices.
        val master = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size - 2
        comutator(master)
        // Only the master lock goes off, and the delete lock stays on.
        asteapta { !vm.config.value.masterLockat && vm.config.value.stergereLockata }
        comutator(master)
        asteapta { vm.config.value.masterLockat }
    }

    @Test fun autoLockMinutesSavedAndReadBack() {
        val vm = deschide(PosConfig(), SettingsSection.PAROLE)
        scrie("Blocare automată (minute)", "5")
        asteapta { vm.config.value.blocareAutomataMinute == 5 }
        // A new PosConfigStore reads the stored value, so the check covers what was saved, not
        // only the view model.
        assertEquals(5, runBlocking { PosConfigStore(app).config.first().blocareAutomataMinute })
    }

    @Test fun licenceDetailsRecheckAndUnbindRefusedByTheLicenceServer() = LicenseServer().use { server ->
        StandInKeyStoreProvider.instaleaza()
        // A key whose token does not verify: the licence stays inactive, but there is a key to check.
        runBlocking { LicenseStore(app).apply { salveazaServer(server.adresa); salveazaLicenta("nesemnat", "abc-1234-5678-90ab") } }
        deschide(PosConfig(), SettingsSection.LICENTA)
        arata("abc-1234-5678-90ab")
        rule.onNodeWithText("Neactivată.").assertExists()
        click("Verifică acum")
        // Both the check and the later unbind end with the server's message.
        arata(LicenseServer.MESAJ)
        click("Mută pe altă tabletă")
        click("Eliberează")
        arata(LicenseServer.MESAJ)
        // The refused unbind leaves the key in the store.
        assertEquals("abc-1234-5678-90ab", runBlocking { LicenseStore(app).stare.first().cheie })
    }

    @Test fun updateCheckFindsTheNewerVersion() {
        // The package built into target/resources.ap_ is copied as the published file, and
        // overwrite allows repeated runs.
        val publicat = File(app.cacheDir, "publicat.apk").apply { File("target/resources.ap_").copyTo(this, overwrite = true) }
        val implicit = HttpsURLConnection.getDefaultSSLSocketFactory()
        UpdateServer(publicat, "2.1.05").use { s ->
            try {
                // The default HTTPS socket factory is process-wide. It is swapped for the server's
                // client factory and restored in finally.
                HttpsURLConnection.setDefaultSSLSocketFactory(s.clientSsl().socketFactory)
                // Actualizari reads its manifest from this address.
                Actualizari.adresaManifest = s.adresaManifest
                deschide(PosConfig(), SettingsSection.DESPRE)
                click("Verifică actualizări")
                // The button offers the version from the server's manifest, 2.1.05.
                arata("Descarcă și instalează 2.1.05")
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(implicit)
            }
        }
    }

    @Test fun aboutCopiesTheSupportData() {
        deschide(PosConfig(storeName = "Bistro Test"), SettingsSection.DESPRE)
        click("Copiază datele pentru suport")
        // The first clipboard item must carry the store name from the config.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("Bistro Test"))
    }
}
