/*
 * Sets up screen tests that compose PosScreen around a real PosViewModel, so tests can click
 * through the UI and read the view model's state directly. The expected order is catalog() to fill
 * the local catalogue, then porneste() to build the view model, wait for it to load that
 * catalogue, register it with the activity and set the content. After that, asteapta lets
 * asynchronous work and recomposition finish between steps. The actions passed to the screen call
 * view model members directly, except settings, which only adds an entry to setari so a test can
 * count taps.
 */
package ro.evvarel.pos.ui

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import ro.evvarel.pos.PosViewModel
import ro.evvarel.pos.PosViewModelTestBase
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.common.reguliCompose

/** PosScreen composed with the real view model, its actions wired as the app shell wires them. */
abstract class PosScreenTestBase : PosViewModelTestBase() {
    /**
     * reguliCompose returns a pair: first is the rule chain JUnit applies, second is the Compose
     * rule inside it. The rule property casts the second one to the Android Compose rule so tests
     * can reach its activity.
     */
    private val reguli = reguliCompose(createAndroidComposeRule<ComponentActivity>())
    @get:Rule val chain = reguli.first
    @Suppress("UNCHECKED_CAST")
    protected val rule get() = reguli.second as androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, ComponentActivity>
    /**
     * Each tap on settings adds one Unit, so the list's size is the number of taps.
     */
    protected val setari = mutableListOf<Unit>()

    /** The local catalogue: Cafea (favourite) with Espresso and Latte, Patiserie with Croissant. */
    protected fun catalog() = runBlocking {
        val c = LocalCatalog(app)
        val cafea = c.salveaza(CategorieRow(nume = "Cafea", favorita = true))
        val patiserie = c.salveaza(CategorieRow(nume = "Patiserie"))
        c.salveaza(ProdusRow(nume = "Espresso", valoareCuTva = 8.5, cotaTva = "11%", idCategorie = cafea, codBare = "5940001"))
        c.salveaza(ProdusRow(nume = "Latte", valoareCuTva = 12.0, cotaTva = "11%", idCategorie = cafea))
        c.salveaza(ProdusRow(nume = "Croissant", valoareCuTva = 9.0, cotaTva = "11%", idCategorie = patiserie))
    }

    /** PosActions pointed at the view model's members. */
    protected fun actiuni(vm: PosViewModel) = PosActions(
        onProductClick = { vm.addProduct(it) },
        onProductWithQty = { p, q -> vm.addProduct(p, q ?: Qty.ONE) },
        onQtyChange = vm::changeQty,
        onCategorySelect = vm::selectCategory,
        onOrderSelect = vm::selectOrder,
        onMasa = vm::selecteazaMasa,
        onSelectBon = vm::selectBon,
        onLogout = vm::logout,
        onPay = { vm.pay(it) },
        onPlata = { p, client, cif -> vm.pay(p, client, cif) },
        onClear = vm::clearCart,
        onDiscountBon = vm::setDiscountPercent,
        onDiscountLinie = vm::setDiscountLinie,
        onStergeDiscounturi = vm::stergeDiscounturi,
        onStergeLinia = vm::removeLine,
        onQuery = vm::setQuery,
        onScan = { cod, q -> vm.onBarcodeScanned(cod, q ?: Qty.ONE) },
        onSendToKitchen = vm::trimiteLaBucatarie,
        onDeschideMasa = vm::deschideMasa,
        onInchideMasa = vm::inchideMasa,
        onCereNota = vm::cereNota,
        onTiparesteNota = vm::tiparesteNotaComenzii,
        onTrimiteComanda = vm::trimiteComanda,
        onBacsis = vm::setBacsis,
        onObservatie = vm::setObservatie,
        onSettings = { setari += Unit },
        onReconecteazaCasa = vm::conecteazaCasa,
        onCashInOut = { intrare, suma -> vm.miscareNumerar(suma, intrare) },
    )

    /** Starts the view model on [config] (local catalogue) and composes PosScreen with it. */
    protected fun porneste(config: PosConfig, produse: Int = 3, gestiune: Boolean = false): PosViewModel {
        // The catalogue source is forced to LOCAL whatever config the test passes, so products
        // come only from catalog(). settle then blocks until that many products have loaded, so a
        // test that seeds a different number must pass produse.
        val vm = viewModel(config.copy(catalogSource = CatalogSource.LOCAL), gestiune)
        settle { vm.ui.value.catalog.size == produse }
        // ReportsRoute takes the view model through viewModel(): the same instance.
        ViewModelProvider(rule.activity, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>) = vm as T
        })[PosViewModel::class.java]
        val actions = actiuni(vm)
        // Four flows are collected as state, so any change to them recomposes the screen. Totals
        // are recalculated in each composition from the lines, the config, the manual discount and
        // the tip.
        rule.setContent {
            val ui by vm.ui.collectAsState()
            val cfg by vm.config.collectAsState()
            val stare by vm.stareCasa.collectAsState()
            val motiv by vm.motivCasa.collectAsState()
            PosScreen(
                ui = ui, config = cfg,
                totals = PosViewModel.totals(ui.lines, cfg, ui.manualDiscountPercent, ui.bacsis),
                visibleProducts = vm.visibleProducts(ui), actions = actions,
                starePanou = if (cfg.fiscalEnabled) StareCasaRail.valueOf(stare.name) else null,
                motivIndisponibil = motiv,
            )
        }
        return vm
    }

    /** Lets the view model's work finish while the screen recomposes. */
    protected fun asteapta(until: () -> Boolean) {
        // Waits on the view model's side first, then for Compose to become idle, so the screen
        // shows the state the condition waited for.
        settle(until = until)
        rule.waitForIdle()
    }

    /** Draws the screen to target/[nume].png (needs @GraphicsMode(NATIVE)). */
    protected fun poza(nume: String) {
        // The bitmap has the decor view's current size. The path is relative to the working
        // directory, and outputStream throws FileNotFoundException if the target directory is
        // missing.
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        File("target/$nume.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
