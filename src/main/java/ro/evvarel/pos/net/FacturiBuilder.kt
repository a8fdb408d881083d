/*
 * Builds a JSON invoice request from a SaleExport, made of a "camp" header object and a "produse"
 * array with one entry per sale line. cerere first turns each line into whole minor-unit net and
 * VAT amounts through calculeaza, then sums them. It then passes the gross total to
 * potrivestePlata so that the payment amounts can be reconciled against it. The header depends on
 * whether the sale has a client: an anonymous sale gets a receipt label built from the payment
 * types, while a client sale gets buyer details and a payment-type label. All money is kept as
 * Long minor units until lei converts it for output.
 */
package ro.evvarel.pos.net

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToLong

object FacturiBuilder {

    /**
     * Keeps only the first ten characters of the timestamp, so an input beginning "YYYY-MM-DD"
     * becomes "BF_YYYY_MM_DD".
     */
    fun serie(timestampIso: String): String = "BF_" + timestampIso.take(10).replace('-', '_')

    fun marcaj(idBon: String): String = "POS:$idBon"

    /**
     * The amounts are in hundredths. netExact is the net in lei before rounding, so the unit price
     * is not thrown off by the rounding in netMinor.
     */
    private data class LinieCalculata(
        val sursa: SaleExport.Line,
        val netMinor: Long,
        val tvaMinor: Long,
        val netExact: Double,
    ) { val brutMinor: Long get() = netMinor + tvaMinor }

    fun cerere(
        sale: SaleExport,
        numar: Int,
        numeCasa: String,
        serie: String,
        idFirma: Int = 0,
        idGestiune: Int = 0,
    ): JSONObject {
        val client = sale.client
        val linii = sale.lines.map { calculeaza(it) }
        val netTotal = linii.sumOf { it.netMinor }
        val tvaTotal = linii.sumOf { it.tvaMinor }
        val brutTotal = netTotal + tvaTotal

        // This needs brutTotal, which is why the line totals are computed first.
        val plati = potrivestePlata(sale, brutTotal)

        val camp = JSONObject()
        camp.put("SerieFac", serie)
        camp.put("NrFac", numar)
        // Each date and time field is read from fixed positions of an ISO-style timestamp; a short
        // or non-numeric piece yields 0.
        camp.put("An", parte(sale.timestampIso, 0, 4))
        camp.put("Luna", parte(sale.timestampIso, 5, 7))
        camp.put("Zi", parte(sale.timestampIso, 8, 10))
        camp.put("HH", parte(sale.timestampIso, 11, 13))
        camp.put("MM", parte(sale.timestampIso, 14, 16))
        camp.put("SS", parte(sale.timestampIso, 17, 19))
        camp.put("AnS", parte(sale.timestampIso, 0, 4))
        camp.put("LunaS", parte(sale.timestampIso, 5, 7))
        camp.put("ZiS", parte(sale.timestampIso, 8, 10))
        if (idFirma > 0) camp.put("IdFirma", idFirma)

        camp.put("Status", if (client == null) 7 else 1)
        camp.put("Mon", "RON")

        if (client == null) {
            camp.put("IdCl", 0)
            camp.put("BF", etichetaBF(plati.cash, plati.card, plati.tichete))
            camp.put("PF", "PF")
            camp.put("Cumparator", "-")
            camp.put("NrReg", "-")
            camp.put("CodFiscal", "")
            camp.put("Sediu", "-")
            camp.put("Judet", "-")
            camp.put("Cont", "-")
            camp.put("Banca", "-")
            camp.put("Delegat", "-")
            camp.put("Act", "-")
        } else {
            camp.put("IdCl", 0)
            camp.put("BF", "")
            camp.put("PF", "PJ")
            camp.put("Plata", etichetaPlata(plati))
            camp.put("eFactura", "De Trimis")
            camp.put("Cumparator", client.nume)
            camp.put("NrReg", client.nrReg.ifBlank { "-" })
            camp.put("CodFiscal", client.codFiscal)
            camp.put("Sediu", client.sediu.ifBlank { "-" })
            camp.put("Judet", client.judet.ifBlank { "-" })
            camp.put("Oras", client.oras)
            camp.put("Cont", client.cont.ifBlank { "-" })
            camp.put("Banca", client.banca.ifBlank { "-" })
            camp.put("Delegat", "-")
            camp.put("Act", "-")
            cotaDominanta(linii)?.let { camp.put("TVA_text", it) }
        }
        camp.put("UserL", numeCasa)
        // Any non-blank fiscal receipt number marks the sale as already sent to the cash register.
        val trimisLaCasa = !sale.fiscalReceiptNumber.isNullOrBlank()
        camp.put("Obs", if (trimisLaCasa) "Trimis la casa de marcat" else "Netiparit")
        camp.put("AlteObs", marcaj(sale.id))
        camp.put("ValTotala", lei(netTotal))
        camp.put("ValTVA", lei(tvaTotal))
        camp.put("ValCash", lei(plati.cash))
        camp.put("ValCard", lei(plati.card))
        camp.put("ValTichet", lei(plati.tichete))

        val produse = JSONArray()
        for (l in linii) {
            val p = JSONObject()
            p.put("NumeProd", l.sursa.name)
            // Tax lines always get "-" as their unit; other lines fall back to "BUC" when they
            // have none.
            p.put("UM", when {
                l.sursa.taxa -> "-"
                l.sursa.um.isNullOrBlank() -> "BUC"
                else -> l.sursa.um
            })
            p.put("Cantitate", l.sursa.quantity)
            p.put("Pret", pretUnitar(l.netExact, l.sursa.quantity))
            p.put("ValTotal", lei(l.netMinor))
            p.put("ValTVA", lei(l.tvaMinor))
            p.put("CotaTVA", cotaText(l.sursa.vatRate))
            // Tax lines get -1 for both the product ID and the stock ID, and a product ID that is
            // not numeric also becomes -1.
            p.put("IdProd", if (l.sursa.taxa) -1 else idProdus(l.sursa.productId))
            p.put("IdG", if (l.sursa.taxa) -1 else idGestiune)
            if (idFirma > 0) p.put("IdFirma", idFirma)
            l.sursa.cod?.takeIf { it.isNotBlank() }?.let { p.put("Cod", it) }
            l.sursa.barcode?.takeIf { it.isNotBlank() }?.let { p.put("CodP", it) }
            produse.put(p)
        }
        return JSONObject().put("camp", camp).put("produse", produse)
    }

    /**
     * For example, cash 500, card 0 and tichete 200 give "BF CASH TICHET"; when all three are zero
     * the result is just "BF".
     */
    fun etichetaBF(cashMinor: Long, cardMinor: Long, ticheteMinor: Long): String {
        val sb = StringBuilder("BF")
        if (cashMinor > 0) sb.append(" CASH")
        if (cardMinor > 0) sb.append(" CARD")
        if (ticheteMinor > 0) sb.append(" TICHET")
        return sb.toString()
    }

    private fun etichetaPlata(plati: Plati): String {
        // With two or more positive types the result is "Combinat"; when every type is zero it
        // falls through to "Numerar".
        val nrTipuri = listOf(plati.cash, plati.card, plati.tichete).count { it > 0 }
        return when {
            nrTipuri > 1 -> "Combinat"
            plati.card > 0 -> "Card"
            plati.tichete > 0 -> "Tichete"
            else -> "Numerar"
        }
    }

    /**
     * Returns the positive VAT rate with the largest summed net; on a tie, the rate seen first in
     * line order wins. Returns null when no line has a positive rate.
     */
    private fun cotaDominanta(linii: List<LinieCalculata>): String? {
        val principala = linii
            .filter { (it.sursa.vatRate ?: 0.0) > 0 }
            .groupBy { it.sursa.vatRate }
            .maxByOrNull { grup -> grup.value.sumOf { it.netMinor } }
            ?.key
        return principala?.let(::cotaText)
    }

    /**
     * If the VAT is included, a total of 1190 at 19% gives factor 1.19, net 1000 and VAT 190. If
     * it is excluded, 1000 stays the net and the VAT is 190, so the gross is 1190. A zero or
     * missing rate means no VAT.
     */
    private fun calculeaza(l: SaleExport.Line): LinieCalculata {
        val cota = l.vatRate ?: 0.0
        return when {
            cota <= 0 -> LinieCalculata(l, netMinor = l.totalMinor, tvaMinor = 0, netExact = l.totalMinor / 100.0)
            l.vatIncluded -> {
                val brutL = l.totalMinor / 100.0
                val factor = 1 + cota / 100.0
                val net = (l.totalMinor / factor).roundToLong()
                LinieCalculata(l, netMinor = net, tvaMinor = l.totalMinor - net, netExact = brutL / factor)
            }
            else -> {
                val tva = (l.totalMinor * cota / 100.0).roundToLong()
                LinieCalculata(l, netMinor = l.totalMinor, tvaMinor = tva, netExact = l.totalMinor / 100.0)
            }
        }
    }

    private data class Plati(val cash: Long, val card: Long, val tichete: Long)

    // A rounding difference of up to 5 minor units is absorbed by the largest payment type.
    private fun potrivestePlata(sale: SaleExport, brutTotal: Long): Plati {
        var cash = sale.cashMinor
        var card = sale.cardMinor
        var tichete = sale.ticheteMinor
        val suma = cash + card + tichete
        /**
         * When no payment was recorded, the whole gross total is counted as cash.
         */
        if (suma == 0L) cash = brutTotal
        val diferenta = brutTotal - (cash + card + tichete)
        /**
         * For example, a gross of 1000 with cash 997 gives a difference of 3, so cash becomes
         * 1000; a difference of 6 is left as it is. On a tie, cash is chosen before card and card
         * before tichete.
         */
        if (diferenta != 0L && abs(diferenta) <= 5L) {
            when {
                cash >= card && cash >= tichete -> cash += diferenta
                card >= tichete -> card += diferenta
                else -> tichete += diferenta
            }
        }
        return Plati(cash, card, tichete)
    }

    private fun parte(iso: String, de: Int, pana: Int): Int {
        // Both limits are clamped to the string length, so a truncated timestamp gives an empty
        // slice instead of throwing.
        val slice = iso.substring(de.coerceAtMost(iso.length), pana.coerceAtMost(iso.length))
        return slice.toIntOrNull() ?: 0
    }

    private fun lei(minor: Long): Double = minor / 100.0

    private fun pretUnitar(netExact: Double, cantitate: Double): Double {
        if (cantitate == 0.0) return 0.0
        val raw = netExact / cantitate
        // Rounds to four decimals, so a net of 10.0 over a quantity of 3 gives 3.3333.
        return (raw * 10000.0).roundToLong() / 10000.0
    }

    /**
     * A whole rate such as 19.0 prints as "19%", while 5.5 stays "5.5%".
     */
    private fun cotaText(rata: Double?): String = when (rata) {
        null -> ""
        else -> if (rata % 1.0 == 0.0) "${rata.toInt()}%" else "$rata%"
    }

    private fun idProdus(id: String): Int =
        id.trim().toIntOrNull() ?: -1
}
