/*
 * Checks kitchen-ticket routing and printer output by printing to two local PrinterServer
 * instances, kitchen and bar, and reading back the raw bytes each receives. config() sets the
 * kitchen printer at default width and the bar printer at 58 mm, with CP852 and no cut. It also
 * sets department, category and product rules. BileteComanda builds the jobs and Tiparire sends
 * them, returning null on success and a message on failure.
 */
package ro.evvarel.pos.tiparire

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.stubs.PrinterServer

/** Kitchen and bill tickets, as the network printer stand-in in stubs/escpos-printer receives them. */
@RunWith(RobolectricTestRunner::class)
class TiparireTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each server listens on its own port, and stop() closes both after every test.
     */
    private val bucatarie = PrinterServer()
    private val bar = PrinterServer()

    @After fun stop() { bucatarie.close(); bar.close() }

    /**
     * ISO-8859-1 maps each byte to one character, so control bytes and CP852 bytes can be matched
     * as text.
     */
    private fun text(b: ByteArray) = String(b, Charsets.ISO_8859_1)

    private fun config() = ConfigTiparire(
        imprimante = listOf(
            Imprimanta("k", "Bucătărie", adresa = "127.0.0.1", port = bucatarie.port, caImagine = false),
            Imprimanta("b", "Bar", adresa = "127.0.0.1", port = bar.port, latime = LatimeHartie.MM58,
                caImagine = false, diacritice = Diacritice.CP852, taiere = false),
        ),
        departamente = listOf(Departament("bucatarie", "Bucătărie", "k"), Departament("bar", "Bar", "b")),
        categorii = mapOf("bauturi" to "bar"),
        produse = mapOf("limonada" to "bar"),
    )

    /**
     * The counter gives each cart line a unique id, so a parent link can point at a line.
     */
    private var id = 0L
    private fun linie(pid: String, nume: String, cat: String, q: Int, note: String? = null, parinte: Long? = null) =
        CartLine(++id, Product(pid, nume, cat, Money(1000)), Qty.ofBucati(q), note, parinteId = parinte)

    @Test fun kitchenTicketsRouteByDepartmentAndReachThePrinters() = runBlocking {
        // The printer list is saved and read back as the app does at start.
        ImprimanteStore(context).salveaza(config())
        // A fresh store reading back what the first one saved must give an equal config.
        val store = ImprimanteStore(context).also { it.incarca() }
        val cfg = store.config.value
        assertEquals(config(), cfg)

        val categorii = listOf(Category("bauturi", "Băuturi"), Category("cafele", "Cafele", parentId = "bauturi"), Category("supe", "Supe"))
        val ciorba = linie("ciorba", "Ciorbă de burtă", "supe", 2, "fără smântână")
        val linii = listOf(
            LinieDeTrimis(ciorba, ciorba.qty),
            linie("espresso", "Espresso", "cafele", 1).let { LinieDeTrimis(it, it.qty) },   // category tree → bar
            linie("limonada", "Limonadă", "supe", 1).let { LinieDeTrimis(it, it.qty) },     // product rule → bar
            linie("paine", "Pâine", "supe", 3).let { LinieDeTrimis(it, Qty.ZERO) },         // already sent
            linie("sos", "Sos", "supe", 1, parinte = ciorba.id).let { LinieDeTrimis(it, it.qty) },
        )
        // One job comes out per printer, kitchen first, and Ciorbă, whose category has no rule,
        // goes to k.
        val lucrari = BileteComanda.pentruTrimitere(cfg, categorii, "Masa 12", 4, "Ana", linii)
        assertEquals(listOf("k", "b"), lucrari.map { it.imprimantaId })
        for (l in lucrari) assertNull(Tiparire(context).tipareste(cfg, l))

        // urmatoarea() gives the next ticket received, and a null fails the test at !!.
        val k = bucatarie.urmatoarea()!!
        assertTrue(text(k).startsWith("\u001b@"))
        assertTrue(text(k).contains("BUCATARIE\n"))
        // The kitchen printer sets no diacritics option, and its text comes out without
        // diacritics.
        assertTrue(text(k).contains("2 x Ciorba de burta\n"))
        assertTrue(text(k).contains("  > fara smantana"))
        // Separators span the paper width: 48 columns here and 32 on the 58 mm bar printer.
        assertTrue(text(k).contains("-".repeat(48) + "\n"))
        // Pâine has nothing left to send, and Sos is a child of the Ciorbă line, so neither is
        // printed as its own item.
        assertFalse(text(k).contains("Paine") || text(k).contains("Sos"))
        // The ticket ends with the cut sequence, which the bar printer, set with taiere = false,
        // leaves out.
        assertTrue(text(k).endsWith("\u001dVB\u0000"))

        val b = bar.urmatoarea()!!
        // After the common prefix, the bar ticket adds a sequence for its CP852 setting.
        assertTrue(text(b).startsWith("\u001b@\u001bt\u0012"))
        assertTrue(text(b).contains("1 x Espresso\n"))
        assertTrue(text(b).contains("1 x Limonad\u00c7\n"))   // ă in CP852
        assertTrue(text(b).contains("-".repeat(32) + "\n"))
        assertFalse(text(b).contains("\u001dV"))
    }

    @Test fun billNoteAndTestTicketPrint() = runBlocking {
        val imp = config().imprimante[0]
        // listOf(10) asks for a 10% tip line: 10% of 18.00 = 1.80.
        val nota = BileteComanda.nota("Firma", "Masa 3", "Ana", listOf(linie("a", "Apă", "x", 2)),
            CartTotals(Money(2000), Money(200), Money.ZERO, vat = Money.ZERO, total = Money(1800)), "lei", listOf(10))
        assertNull(Tiparire(context).tipareste(imp, nota))
        val n = text(bucatarie.urmatoarea()!!)
        assertTrue(n, n.contains("NOTA DE PLATA"))
        // Label and amount are padded to 48 columns: 8 + 35 + 5.
        assertTrue(n, n.contains("Discount" + " ".repeat(35) + "-2,00\n"))
        assertTrue(n, n.contains("[  ] 10% = 1,80"))
        assertNull(Tiparire(context).tipareste(imp, BileteComanda.test(imp)))
        val t = text(bucatarie.urmatoarea()!!)
        assertTrue(t.contains("TEST IMPRIMANTA"))
        // The test ticket's digit ruler is cut to the paper's 48 columns.
        assertTrue(t.contains("1234567890".repeat(6).take(48) + "\n"))
        // A printer that does not answer gives a message, not a crash.
        // Port 1 on loopback has no listener and lies outside the ephemeral range, so it refuses.
        val eroare = Tiparire(context).tipareste(config().imprimante[1].copy(port = 1), nota)!!
        assertTrue(eroare, eroare.contains("nu răspunde"))
    }
}
