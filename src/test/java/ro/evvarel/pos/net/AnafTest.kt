/*
 * Looks up companies by tax code through Anaf.cauta against a local AnafServer. Anaf.adresa is
 * shared state read by every lookup, so the test points it at the server and sets it back in
 * finally.
 */
package ro.evvarel.pos.net

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.stubs.AnafServer

/** Company lookup by tax code against the register replacement in stubs/anaf. */
@RunWith(RobolectricTestRunner::class)
class AnafTest {
    @Test fun findsActiveAndDeregisteredFirmsAndReportsUnknownCodes() = runBlocking {
        AnafServer().use { s ->
            Anaf.adresa = s.adresa
            try {
                // The RO prefix and the space are dropped, and the code comes back as digits only.
                val activa = (Anaf.cauta("RO 14399840") as NetResult.Success).value
                assertEquals(FirmaAnaf("EXEMPLU COMERT SRL", "14399840", "J12/1234/2001", "CLUJ", "Cluj-Napoca",
                    "STR. MEMORANDUMULUI, NR. 10", platitorTva = true, stare = ""), activa)
                val radiata = (Anaf.cauta("2816464") as NetResult.Success).value
                assertEquals("Sector 3", radiata.oras)
                assertEquals("radiata", radiata.stare)
                // A deregistered firm has areProbleme set.
                assertEquals(true, radiata.areProbleme)
                val lipsa = Anaf.cauta("123456") as NetResult.Failure
                assertEquals("CUI-ul nu a fost găsit la ANAF.", lipsa.error.message)
                // Input with no digits left after RO fails as NOT_CONFIGURED, not as a lookup
                // miss.
                assertEquals(NetError.Kind.NOT_CONFIGURED, (Anaf.cauta("RO") as NetResult.Failure).error.kind)
            } finally {
                Anaf.adresa = "https://webservicesp.anaf.ro/api/PlatitorTvaRest/v9/tva"
            }
        }
    }
}
