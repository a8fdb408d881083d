/*
 * Opens PaymentDialog for a fixed 42,30 lei and checks what it confirms, captured in confirmat: a
 * Plata split by method, a ClientFactura and a buyer CIF. The tests cover cash with change, card
 * fees, meal tickets, mixed payment and an invoice whose company data comes from an HTTP lookup.
 * That last test runs a local HttpServer and passes its URL as anafUrl; the dialog must fill in
 * the buyer from the JSON the server returns.
 */
package ro.evvarel.pos.ui.common

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.ModTaxa
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.Taxa
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.net.ClientFactura

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PaymentDialogTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second
    /**
     * Holds the last confirmation; each click on a confirm button overwrites it.
     */
    private var confirmat: Triple<Plata, ClientFactura, String>? = null

    private fun deschide(config: PosConfig = PosConfig(), anafUrl: String = "http://127.0.0.1:9/") = rule.setContent {
        PaymentDialog(config, Money(4230), {}, { p, c, cif -> confirmat = Triple(p, c, cif) }, anafUrl = anafUrl)
    }

    /**
     * Matches an editable node with the given text, so a field is not confused with a plain text
     * node showing the same words.
     */
    private fun camp(eticheta: String) = rule.onNode(hasSetTextAction() and hasText(eticheta))

    @Test fun numerarCuRestSiCifPeBon() {
        deschide()
        camp("Primit (lei) — opțional").performScrollTo().performTextInput("50")
        rule.onNodeWithText("Rest").assertExists()
        // 50 received against 42,30 due leaves 7,70 change, yet plata.cash stays the amount due,
        // 4230.
        rule.onNodeWithText("7,70 lei").assertExists()
        camp("CIF cumpărător — opțional").performScrollTo().performTextInput("RO123")
        rule.onNodeWithText("Încasează 42,30 lei").performClick()
        val (plata, client, cif) = confirmat!!
        assertEquals(Money(4230), plata.cash)
        assertEquals(ClientFactura(), client)
        assertEquals("RO123", cif)
    }

    @Test fun cardCuComisionTicheteSiCombinat() {
        deschide(PosConfig(taxaCard = Taxa(true, ModTaxa.PROCENT, 2.0)))
        rule.onNodeWithText("Card").performClick()
        rule.onNodeWithText("Comision card (2%)").assertExists()
        // 2% din 42,30 = 0,85, plătit tot cu cardul.
        rule.onNodeWithText("Încasează 43,15 lei").performClick()
        // 4230 plus the 85 fee gives 4315, all of it on card.
        assertEquals(Money(4315), confirmat!!.first.card)
        rule.onNodeWithText("Tichete").performClick()
        rule.onNodeWithText("Încasează 42,30 lei").performClick()
        assertEquals(Money(4230), confirmat!!.first.tichete)
        // Combinat: totul pornește pe numerar; ce se scrie pe tichete scade din numerar.
        rule.onNodeWithText("Combinat").performClick()
        // The field shows the amount with a dot, 42.30, unlike the comma-formatted labels; 20 on
        // tickets leaves 22.30 in cash.
        camp("Numerar (lei)").assert(hasText("42.30"))
        camp("Tichete (lei)").performTextInput("20")
        camp("Numerar (lei)").assert(hasText("22.30"))
        camp("Numerar (lei)").performTextReplacement("30")
        // 30 in cash plus 20 in tickets is 50, which goes over 42,30 by 7,70.
        rule.onNodeWithText("Sumele tastate depășesc de încasat cu 7,70 lei.").assertExists()
        camp("Numerar (lei)").performTextReplacement("22.30")
        rule.onNodeWithText("Încasează 42,30 lei").performClick()
        assertEquals(Money(2230), confirmat!!.first.cash)
        assertEquals(Money(2000), confirmat!!.first.tichete)
    }

    @Test fun facturaCuFirmaCautataLaAnaf() {
        // Un răspuns ANAF pe 127.0.0.1: CUI 123 există, oricare altul nu.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val cerere = ex.requestBody.readBytes().decodeToString()
            // The request body carries the CUI as a number without the RO prefix; only 123 gets a
            // company.
            val corp = if ("\"cui\":123," in cerere) {
                """{"found":[{"date_generale":{"denumire":"ALFA SRL","cui":123,"nrRegCom":"J40/1/2020",""" +
                    """"adresa":"JUD. CLUJ, MUN. CLUJ-NAPOCA, STR. LUNGĂ NR. 1"}}],"notfound":[]}"""
            } else """{"found":[],"notfound":[999]}"""
            // A length of 0 tells HttpServer to stream a body of unknown length.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(corp.toByteArray()) }
        }
        server.start()
        try {
            deschide(anafUrl = "http://127.0.0.1:${server.address.port}/tva")
            rule.onNodeWithText("Factură").performClick()
            camp("Cod fiscal (CUI)").performTextInput("RO999")
            rule.onNodeWithContentDescription("Caută la ANAF").performClick()
            // The lookup is asynchronous, so the test waits up to five seconds for the message to
            // appear.
            rule.waitUntil(5000) { rule.onAllNodes(hasText("CUI-ul nu apare la ANAF.")).fetchSemanticsNodes().isNotEmpty() }
            camp("Cod fiscal (CUI)").performTextReplacement("RO123")
            rule.onNodeWithContentDescription("Caută la ANAF").performClick()
            rule.waitUntil(5000) { rule.onAllNodes(hasText("ALFA SRL")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Emite factură").performClick()
            val client = confirmat!!.second
            assertEquals("ALFA SRL", client.nume)
            // The stored codFiscal is 123 without the RO prefix, and the invoice sends an empty
            // CIF.
            assertEquals("123", client.codFiscal)
            assertEquals("J40/1/2020", client.nrReg)
            assertEquals("", confirmat!!.third)
        } finally {
            // The server is stopped even when an assertion fails, which frees its port.
            server.stop(0)
        }
    }
}
