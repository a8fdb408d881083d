/*
 * Checks that PosConfigStore migrates keys written under an older scheme into PosConfig, then
 * reads a saved config back unchanged. The old keys are written through a separate DataStore on
 * the same pos_config file. That store is shut down before the app store opens and reads the file.
 */
package ro.evvarel.pos.config

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.net.ApiSettings

/**
 * The app's DataStore is a process-wide singleton that other tests fill first; its own
 * instrumentation list gives this test a fresh sandbox, so the store starts from the legacy file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.datastore.preferences"])
class PosConfigStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Cheile vechi se citesc prin migrare; după save, configurația se citește înapoi întocmai. */
    @Test fun legacyKeysMigrateThenSavedConfigReadsBack() = runBlocking {
        val job = Job()
        // Opens the same file the app store reads. Its scope runs on a Job so this instance can be
        // shut down afterwards.
        val vechi = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
            context.preferencesDataStoreFile("pos_config")
        }
        vechi.edit {
            it[booleanPreferencesKey("fiscal_enabled")] = true
            it[stringPreferencesKey("fiscal_driver")] = "ZFPLAB_SERVER"
            it[stringPreferencesKey("fiscal_transport")] = "TCP"
            it[stringPreferencesKey("fiscal_server_address")] = "http://casa.local:4567/"
            it[stringPreferencesKey("fiscal_print_mode")] = "POSTPONED"
            it[intPreferencesKey("grid_coloane_telefon")] = 6
            it[stringPreferencesKey("bacsis_procente")] = "10, 5,x,20,5"
            it[stringPreferencesKey("layout")] = "NU_EXISTA"
        }
        // DataStore allows only one active instance per file, so this one must be cancelled and
        // joined before PosConfigStore opens it.
        job.cancelAndJoin()

        val store = PosConfigStore(context)
        val citit = store.config.first()
        // The old ZFPLAB_SERVER driver maps to a Tremol device on the ZFPLAB transport, even
        // though TCP was stored. The server URL is split into host casa.local and port 4567.
        assertEquals(FiscalDevice.TREMOL, citit.fiscalDevice)
        assertEquals(FiscalTransport.ZFPLAB, citit.fiscalTransport)
        assertEquals("casa.local" to 4567, citit.fiscalZfpLabHost to citit.fiscalZfpLabPort)
        // POSTPONED under the old key reads as BUFFERED, and a stored 6 phone grid columns comes
        // back as 4.
        assertEquals(FiscalPrintMode.BUFFERED, citit.fiscalPrintMode)
        assertEquals(4, citit.gridColoaneTelefon)
        // From "10, 5,x,20,5" the non-number and 20 are dropped, the duplicate 5 is merged and the
        // result comes out ascending.
        assertEquals(listOf(5, 10), citit.bacsisProcente)
        // An unknown layout name falls back to the default config's layout.
        assertEquals(PosConfig().layout, citit.layout)

        // The new config touches enums, the VAT map, an operator with a hashed password, fees, a
        // full discount rule and API settings. Equality after save therefore checks that each of
        // them is written and read back.
        val nou = citit.copy(
            fiscalDevice = FiscalDevice.DATECS, fiscalTransport = FiscalTransport.TCP, fiscalTcpHost = "casa",
            fiscalPrintMode = FiscalPrintMode.POSTPONED, vatRates = DEFAULT_VAT_RATES + (VatClass.B to 9.5),
            operatori = listOf(OperatorPos("Ana", Parole.cripteaza("1234"))),
            taxaCard = Taxa(true, ModTaxa.PROCENT, 1.5), taxaAmbalare = Taxa(true, ModTaxa.FIX, 2.0),
            discounturi = listOf(RegulaDiscount(7, "Seara", zile = setOf(1, 5), oraStart = 1080, oraStop = 1320,
                tip = TipDiscount.AL_N_LEA, valoare = 50.0, aplicare = AplicareDiscount.PRODUSE,
                produseIds = setOf("p1"), cantitateMinima = Qty.of(2.0), n = 3)),
            serviceChargePercent = 12.5, api = ApiSettings("https://api.example", "t", idFirma = 4),
        )
        store.save(nou)
        assertEquals(nou, store.config.first())
    }
}
