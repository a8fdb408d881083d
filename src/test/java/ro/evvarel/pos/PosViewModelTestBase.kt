package ro.evvarel.pos

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.Shadows.shadowOf
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.data.local.PosDatabase
import ro.evvarel.pos.fiscal.FiscalDeviceHolder

/** Shared set-up of the view-model tests: a saved config, a fresh view model, and a way to let its coroutines run. */
abstract class PosViewModelTestBase {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    private val models = mutableListOf<PosViewModel>()

    init {
        // The Room database is a process-wide singleton; each test gets its own file.
        PosDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // So is the settings DataStore: each test gets one on its own files.
        val d = Class.forName("ro.evvarel.pos.config.PosConfigStoreKt").getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        d.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(d, null)
    }

    protected fun viewModel(config: PosConfig, gestiune: Boolean = false): PosViewModel {
        runBlocking { PosConfigStore(app).save(config) }
        return PosViewModel(app).also {
            models += it
            it.gestiunePermisa = gestiune
            settle { it.config.value == config }
        }
    }

    /** Runs the main looper until [until] holds; the view model's I/O finishes on other threads. */
    protected fun settle(timeoutMs: Long = 8000, until: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            check(System.currentTimeMillis() < end) { "condition not reached" }
            Thread.sleep(10)
        }
    }

    @After fun release() {
        models.forEach { it.viewModelScope.coroutineContext[kotlinx.coroutines.Job]?.cancel() }
        FiscalDeviceHolder.release()
    }
}
