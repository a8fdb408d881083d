/*
 * Prepares each Compose test on a new Room catalogue with a CatalogViewModel over it. The
 * constructor resets the database singleton, opens the catalogue, runs pregatesteListele, and only
 * then creates the view model, so the view model starts on prepared lists. The helpers read the
 * catalogue's flows once with first() and save rows with runBlocking, and asteapta polls until the
 * view model and Room settle. After each test, the view model's scope is cancelled.
 */
package ro.evvarel.pos.ui.catalog

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.CotaTvaRow
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.local.PosDatabase
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.ui.common.reguliCompose

/** A fresh Room catalogue, a CatalogViewModel on it and the Compose rule. */
abstract class CatalogTestBase {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    protected val rule = reguli.second
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val catalog: LocalCatalog
    protected val vm: CatalogViewModel

    init {
        // The database is a process-wide singleton; each test gets its own file.
        PosDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        catalog = LocalCatalog(app)
        runBlocking { catalog.pregatesteListele() }
        vm = CatalogViewModel(app)
    }

    protected fun arata(continut: @Composable () -> Unit) = rule.setContent(continut)

    /** Lets the main looper run (Room answers on its own threads) until [cond] holds. */
    protected fun asteapta(cond: () -> Boolean) = rule.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    protected fun produse(): List<ProdusRow> = runBlocking { catalog.produse().first() }
    protected fun categorii(): List<CategorieRow> = runBlocking { catalog.categorii.first() }
    protected fun cote(): List<CotaTvaRow> = runBlocking { catalog.coteTva.first() }
    protected fun salveaza(p: ProdusRow) = runBlocking { catalog.salveaza(p) }
    protected fun salveaza(c: CategorieRow) = runBlocking { catalog.salveaza(c) }

    /**
     * Cancels the Job in the view model's scope, which stops its coroutines once the test ends.
     */
    @After fun release() { vm.viewModelScope.coroutineContext[Job]?.cancel() }
}
