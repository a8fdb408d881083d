/*
 * Exercises ApiClient, CatalogSync and SalesOutbox against a local ApiServer in its facturis or
 * sedona mode. Each test first pairs through pereche(), which parses the server's pairing code,
 * registers the tablet and returns the resulting ApiSettings. BackendGestiune keeps the detected
 * backend across calls, so stop() closes the server and calls uita() after every test.
 */
package ro.evvarel.pos.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.stubs.ApiServer

/** The back-office link against the API replacement in stubs/backoffice-api. */
@RunWith(RobolectricTestRunner::class)
class BackOfficeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * pereche() sets this so that stop() can close the server.
     */
    private var server: ApiServer? = null

    @After fun stop() { server?.close(); BackendGestiune.uita() }

    /** Pairs through the pairing code, as the app does: the settings it ends with. */
    private fun pereche(backend: String): ApiSettings = runBlocking {
        val s = ApiServer(backend).also { server = it }
        // The pairing code carries url, token and store, and if parse returns null the test fails
        // at !!.
        val cod = PairingPayload.parse(s.codImperechere)!!
        val setari = ApiSettings(baseUrl = cod.url, token = cod.token, store = cod.store)
        // Registering yields the register name that the later calls rely on.
        val pereche = (ApiClient(setari).register("tableta-1") as NetResult.Success).value
        setari.copy(registerName = pereche.registerName)
    }

    /**
     * Every total equals the sum of the line totals, with no discount, service charge or VAT, all
     * paid in cash.
     */
    private fun vanzare(id: String, client: ClientFactura?, vararg linii: SaleExport.Line) = SaleExport(
        id = id, registerName = "Casa 1", timestampIso = "2026-03-10T12:30:00", lines = linii.toList(),
        subtotalMinor = linii.sumOf { it.totalMinor }, discountMinor = 0, serviceChargeMinor = 0, vatMinor = 0,
        totalMinor = linii.sumOf { it.totalMinor }, tender = "CASH", cashMinor = linii.sumOf { it.totalMinor },
        client = client, fiscalReceiptNumber = null,
    )

    /**
     * The line total is pret × q truncated to Long, for example 2.0 × 900 = 1800.
     */
    private fun linie(id: String, q: Double, pret: Long) =
        SaleExport.Line(id, "Produs $id", q, pret, (pret * q).toLong(), "B", vatRate = 9.0)

    @Test fun pairsChecksHealthAndReadsCompanyStockOperators() = runBlocking {
        val setari = pereche("facturis")
        assertEquals("Casa 1", setari.registerName)
        val api = ApiClient(setari)
        // The health message names the store and the backend.
        assertEquals("Serverul răspunde — Magazin Test (Facturis)", (api.checkHealth() as NetResult.Success).value)
        // After the health check, the current backend is FACTURIS.
        assertEquals(Backend.FACTURIS, BackendGestiune.curent.value)
        assertEquals(FirmaInfo(1, "Firma Test SRL", "RO100", "Cluj-Napoca"), (api.fetchFirma() as NetResult.Success).value)
        assertEquals(listOf(Gestiune(1, "Magazin"), Gestiune(2, "Depozit")), (api.fetchGestiuni() as NetResult.Success).value)
        assertEquals(OperatorSedona(2, "Bogdan"), (api.fetchOperatori() as NetResult.Success).value[1])
        assertEquals(SesiuneOperator(2, "Bogdan", true), (api.loginOperator(2, "2222") as NetResult.Success).value)
        // A wrong PIN fails as SERVER, while the wrong token below fails as AUTH.
        assertEquals(NetError.Kind.SERVER, (api.loginOperator(2, "0000") as NetResult.Failure).error.kind)
        // A wrong token is refused as AUTH.
        val strain = ApiClient(setari.copy(token = "altul")).checkHealth() as NetResult.Failure
        assertEquals(NetError.Kind.AUTH, strain.error.kind)
    }

    @Test fun downloadsAndCachesTheCatalogue() = runBlocking {
        val setari = pereche("facturis")
        val repo = CatalogRepository(context)
        // sync returns the number of products stored, three here.
        assertEquals(3, (CatalogSync(repo).sync(setari) as NetResult.Success).value)
        val produse = repo.load().associateBy { it.id }
        assertEquals("Bar", produse.getValue("101").categoryId)
        assertEquals(Money(900), produse.getValue("101").price)
        // Product 101 has a stock of 40, while 102 has none.
        assertEquals(40, produse.getValue("101").stock)
        assertEquals(null, produse.getValue("102").stock)
        assertEquals(VatClass.A, produse.getValue("201").vatClass)
    }

    @Test fun sendsInvoicesInSeriesDedupesAndSetsAsideRefusedAndCorrupt() = runBlocking {
        val setari = pereche("facturis")
        val outbox = SalesOutbox(context)
        val firma = ClientFactura(nume = "Client SRL", codFiscal = "RO123", oras = "Cluj")
        outbox.enqueue(vanzare("a1", firma, linie("101", 2.0, 900)))
        outbox.enqueue(vanzare("a2", firma, linie("201", 1.0, 2400)))
        outbox.enqueue(vanzare("a3", null, linie("102", 1.0, 650)))
        outbox.enqueue(vanzare("gol", null))   // no products: the server refuses it
        // A file that is not JSON is written straight into the outbox folder, named like the
        // queued sales of register Casa 1.
        File(context.filesDir, "outbox/Casa_1_corupt.json").writeText("{nu e json")
        // Three of the five files are sent, because the server refuses "gol" and the corrupt file
        // cannot be read.
        assertEquals(3, (outbox.flush(setari) as NetResult.Success).value)

        // The server starts with two invoices, so drop(2) leaves those written here, keyed by
        // their POS: marker in AlteObs.
        val scrise = server!!.facturi.drop(2).associateBy { it.getString("AlteObs") }
        // The seeded FCT 1 and 2 are taken, so the invoices follow with 3 and 4.
        assertEquals(listOf(3, 4), listOf("POS:a1", "POS:a2").map { scrise.getValue(it).getInt("NrFac") })
        assertEquals("FCT", scrise.getValue("POS:a1").getString("SerieFac"))
        assertEquals("Client SRL", scrise.getValue("POS:a1").getString("Cumparator"))
        // A sale without a customer goes to a series built from the sale's date and starts at
        // number 1.
        assertEquals("BF_2026_03_10", scrise.getValue("POS:a3").getString("SerieFac"))
        assertEquals(1, scrise.getValue("POS:a3").getInt("NrFac"))
        val ramase = File(context.filesDir, "outbox").list()!!.sorted()
        // Refused and unreadable files are renamed with .respins and .invalid and no longer count
        // as pending.
        assertTrue(ramase.toString(), ramase.any { it.endsWith("_gol.json.respins") })
        assertTrue(ramase.contains("Casa_1_corupt.json.invalid"))
        assertEquals(0, outbox.pendingCount())

        // A sale already on the server is not written twice.
        outbox.enqueue(vanzare("a1", firma, linie("101", 2.0, 900)))
        // The re-sent a1 counts as delivered, yet the server list stays at 2 seeded plus 3 new.
        assertEquals(1, (outbox.flush(setari) as NetResult.Success).value)
        assertEquals(5, server!!.facturi.size)
    }

    @Test fun sendsASedonaReceiptWithItsOperator() = runBlocking {
        val setari = pereche("sedona")
        val outbox = SalesOutbox(context)
        // operatorSedonaId becomes the receipt's userId.
        outbox.enqueue(vanzare("s1", null, linie("101", 2.0, 900), linie("201", 1.0, 2400)).copy(operatorSedonaId = 2))
        assertEquals(1, (outbox.flush(setari) as NetResult.Success).value)
        assertEquals(Backend.SEDONA, BackendGestiune.curent.value)
        val bon = server!!.bonuriSedona.single()
        assertEquals("POS:s1", bon.getString("token"))
        assertEquals(2, bon.getInt("userId"))
        val linii = bon.getJSONArray("linii")
        assertEquals(101, linii.getJSONObject(0).getInt("productId"))
        // A unit price of 900 minor units arrives as 9.0, VAT included.
        assertEquals(9.0, linii.getJSONObject(0).getDouble("unitPriceWithVat"), 0.0)
        assertEquals(2, server!!.facturi.size) // no invoice for it
    }
}
