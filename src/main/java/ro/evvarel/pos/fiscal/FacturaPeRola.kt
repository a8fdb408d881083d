package ro.evvarel.pos.fiscal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.net.SaleExport

/**
 * Formatează o factură pentru tipărire pe rolă termică.
 *
 * Pură (fără Android) — întoarce liniile. Lățimea urmează [PosConfig.fiscalPrintColumns].
 */
object FacturaPeRola {

    private val data = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ro", "RO"))

    /**
     * Produsele, cantitățile, prețurile și totalurile se iau din [sale], fără
     * re-calculare.
     *
     * [serie]/[numar], dacă sunt date amândouă, se tipăresc; altfel factura
     * afișează doar data.
     */
    fun compune(
        sale: SaleExport,
        client: ClientFactura,
        config: PosConfig,
        numeFurnizor: String,
        serie: String? = null,
        numar: Int? = null
    ): List<String> {
        // Width is clamped to 24..64 columns, so a configured 80 prints 64 wide and 16 prints 24
        // wide.
        val latime = config.fiscalPrintColumns.coerceIn(24, 64)
        val moneda = config.currency
        val out = mutableListOf<String>()

        out += centrat("FACTURA", latime)
        // Series and number print only when both are given.
        if (serie != null && numar != null) out += centrat("${serie} nr. $numar", latime)
        out += centrat(data.format(Date()), latime)
        out += linie(latime)

        // Furnizor — numele dat sau, dacă lipsește, numele magazinului.
        out += "Furnizor:"
        adaugaRupt(out, numeFurnizor.ifBlank { config.storeName }, latime)
        out += ""

        // Cumpărător — datele fiscale completate.
        out += "Cumparator:"
        adaugaRupt(out, client.nume, latime)
        if (client.codFiscal.isNotBlank()) adaugaRupt(out, "CUI: ${client.codFiscal}", latime)
        if (client.nrReg.isNotBlank()) adaugaRupt(out, "Reg.com.: ${client.nrReg}", latime)
        if (client.sediu.isNotBlank()) adaugaRupt(out, client.sediu, latime)
        val localitate = listOf(client.oras, client.judet).filter { it.isNotBlank() }
        if (localitate.isNotEmpty()) adaugaRupt(out, localitate.joinToString(", "), latime)
        out += linie(latime)

        // Produse: denumire, cantitate x preț unitar ........ total linie.
        for (ln in sale.lines) {
            adaugaRupt(out, ln.name, latime)
            // Whole quantities print without decimals (2.0 gives "2"). Fractional ones print with
            // three decimals and a Romanian decimal comma (1.5 gives "1,500").
            val qty = if (ln.quantity % 1.0 == 0.0) {
                ln.quantity.toInt().toString()
            } else "%.3f".format(Locale("ro", "RO"), ln.quantity)
            out += dreaptaStanga(
                "  $qty x ${Money(ln.unitPriceMinor).format(moneda)}",
                Money(ln.totalMinor).format(moneda), latime
            )
        }
        out += linie(latime)

        // Totaluri — din sale; taxele apar doar dacă există.
        if (sale.taxeMinor > 0) out += dreaptaStanga("Taxe", Money(sale.taxeMinor).format(moneda), latime)
        out += dreaptaStanga("TVA", Money(sale.vatMinor).format(moneda), latime)
        out += dreaptaStanga("TOTAL", Money(sale.totalMinor).format(moneda), latime)

        // Modul de plată, dacă e cunoscut.
        if (sale.plataDetaliu.isNotBlank()) {
            out += ""
            adaugaRupt(out, "Plata: ${sale.plataDetaliu}", latime)
        }

        // Numărul bonului fiscal, dacă există.
        sale.fiscalReceiptNumber?.takeIf { it.isNotBlank() }?.let {
            adaugaRupt(out, "Bon fiscal: $it", latime)
        }

        out += ""
        out += centrat("Semnatura si stampila", latime)
        out += ""
        return out
    }

    /** Sparge `text` pe linii de max. [width] pe hotare de spațiu; cuvintele mai
     *  lungi decât [width] se taie fără despărțire. */
    private fun adaugaRupt(out: MutableList<String>, text: String, width: Int) {
        for (l in rupe(text, width)) out += l
    }

    private fun rupe(text: String, width: Int): List<String> {
        val norm = text.trim().replace(Regex("\\s+"), " ")
        // Blank text still yields one empty line, so the section keeps its place.
        if (norm.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        var cur = StringBuilder()
        for (word in norm.split(' ')) {
            // Cuvânt mai lung decât rola — tai-l bucăți.
            var w = word
            // A word longer than the roll is cut into width-sized chunks. At 24 columns a
            // 30-character word gives one 24-character line, and the last 6 characters continue as
            // an ordinary word.
            while (w.length > width) {
                if (cur.isNotEmpty()) { lines += cur.toString(); cur = StringBuilder() }
                lines += w.take(width)
                w = w.drop(width)
            }
            if (cur.isEmpty()) {
                cur.append(w)
            } else if (cur.length + 1 + w.length <= width) {
                cur.append(' ').append(w)
            } else {
                lines += cur.toString()
                cur = StringBuilder(w)
            }
        }
        if (cur.isNotEmpty()) lines += cur.toString()
        return lines
    }

    private fun centrat(text: String, width: Int): String {
        val t = text.take(width)
        // Padding is added on the left only, with integer division. At 32 columns "FACTURA" (7
        // characters) gets 12 leading spaces.
        val pad = (width - t.length) / 2
        return " ".repeat(pad) + t
    }

    private fun dreaptaStanga(left: String, right: String, width: Int): String {
        // The left text is cut to leave room for the right text plus at least one space. At 32
        // columns with a 10-character amount, the left side keeps at most 21 characters.
        val l = left.take(width - right.length - 1)
        val gap = (width - l.length - right.length).coerceAtLeast(1)
        return l + " ".repeat(gap) + right
    }

    private fun linie(width: Int): String = "-".repeat(width)
}
