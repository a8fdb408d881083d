/*
 * Turns a sale into a SedonaRetail sale request: only non-tax lines whose product id parses as an
 * integer are sent, tax lines are spread over them as adjustments, and payments are forced to
 * match the sent total. Amounts are gross (VAT included) minor units until they become unit prices
 * in lei. An adjustment goes to the lines of its own VAT class in proportion to their gross, or to
 * all lines when that class has no base. Each line total is then recomputed from its rounded unit
 * price, and that sum drives the payment matching.
 */
package ro.evvarel.pos.net

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bonul casei în cererea de vânzare pentru SedonaRetail: liniile cu id de
 * produs, ajustările repartizate pe ele şi plăţile potrivite pe totalul lor.
 */
object BonSedonaBuilder {

    // Codurile tipurilor de plată
    private const val TIP_NUMERAR = 0
    private const val TIP_CARD = 1
    private const val TIP_TICHETE = 3

    /**
     * totalMinor is the sum of line totals recomputed from the rounded prices, and the payments in
     * cerere always add up to it.
     */
    data class Rezultat(val cerere: JSONObject, val totalMinor: Long, val avertismente: List<String>)

    /**
     * False means cerere would send an empty line list.
     */
    fun potrivit(sale: SaleExport): Boolean =
        sale.lines.any { !it.taxa && it.productId.trim().toIntOrNull() != null }

    fun cerere(sale: SaleExport): Rezultat {
        val avertismente = mutableListOf<String>()
        val produse = sale.lines.filter { !it.taxa }
        val fărăCod = produse.filter { it.productId.trim().toIntOrNull() == null }
        if (fărăCod.isNotEmpty())
            avertismente += "linii fără id de produs, lăsate afară: " +
                fărăCod.joinToString(", ") { it.name }

        // bruteCurate is index-aligned with produseCurate; bazaGrupei and the loop below depend on
        // that.
        val produseCurate = produse.filter { it.productId.trim().toIntOrNull() != null }
        val bruteCurate = produseCurate.map { brutul(it) }
        val baza = bruteCurate.sum()
        val ajusteaza = sale.lines.filter { it.taxa }
        val ajustPeClasa = HashMap<String, Long>()
        var ajustFără = 0L
        for (a in ajusteaza) {
            // A class whose sent products sum to zero or less cannot take its adjustment, so the
            // amount is spread over all products instead.
            if (bazaGrupei(produseCurate, bruteCurate, a.vatClass) > 0)
                ajustPeClasa[a.vatClass] = (ajustPeClasa[a.vatClass] ?: 0L) + brutul(a)
            else ajustFără += brutul(a)
        }
        // With no positive base the loose adjustment cannot be placed and is dropped, leaving only
        // a warning.
        if (ajustFără != 0L && baza <= 0L) {
            avertismente += "ajustări de ${lei(ajustFără)} lei fără produs pe care să se aplice"
            ajustFără = 0L
        }

        val items = JSONArray()
        var totalMinor = 0L
        produseCurate.forEachIndexed { i, linie ->
            val brutI = bruteCurate[i]
            val grupa = bazaGrupei(produseCurate, bruteCurate, linie.vatClass)
            // Example: a -100 adjustment for a class with gross 300 and 100 gives -75 and -25.
            val adaos = (ajustPeClasa[linie.vatClass] ?: 0L) *
                (if (grupa > 0) brutI.toDouble() / grupa else 0.0)
            val partea = if (baza > 0) brutI.toDouble() / baza else 0.0
            val distribuit = brutI + adaos.roundToLong() + (ajustFără * partea).roundToLong()
            // Preţul unitar brut, rotunjit la 4 zecimale; totalul liniei se
            // recalculează din el.
            val unități = if (linie.quantity == 0.0) 1.0 else linie.quantity
            // Rounding to 4 decimals can move the line total by a minor unit, e.g. 1000 over 7
            // units gives 1.4286 and 1000.02, which rounds back to 1000.
            val preţ = (distribuit / 100.0 / unități * 10000.0).roundToLong() / 10000.0
            totalMinor += (preţ * unități * 100.0).roundToLong()
            items.put(
                JSONObject()
                    .put("productId", linie.productId.trim().toInt())
                    .put("units", unități)
                    .put("unitPriceWithVat", preţ),
            )
        }

        val payments = potrivestePlata(sale, totalMinor, avertismente)
        val cerere = JSONObject()
            .put("linii", items)
            .put("plati", payments)
            .put("token", FacturiBuilder.marcaj(sale.id))
            .put("clientId", JSONObject.NULL)
        sale.operatorSedonaId?.let { cerere.put("userId", it) }
        return Rezultat(cerere, totalMinor, avertismente)
    }

    private fun brutul(linie: SaleExport.Line): Long {
        val cota = linie.vatRate ?: 0.0
        return if (!linie.vatIncluded && cota > 0.0)
            (linie.totalMinor * (1.0 + cota / 100.0)).roundToLong() else linie.totalMinor
    }

    private fun bazaGrupei(
        linii: List<SaleExport.Line>, bruteCurate: List<Long>, vatClass: String,
    ): Long = linii.indices.filter { linii[it].vatClass == vatClass }
        .sumOf { bruteCurate[it] }

    /**
     * Plăţile vânzării potrivite exact pe totalul liniilor trimise; diferenţa
     * merge pe plata cea mai mare.
     */
    private fun potrivestePlata(
        sale: SaleExport, totalAsteptat: Long, avertismente: MutableList<String>,
    ): JSONArray {
        var cash = sale.cashMinor; var card = sale.cardMinor; var tichete = sale.ticheteMinor
        // A sale with no recorded payments is treated as paid entirely in cash.
        if (cash + card + tichete == 0L) cash = sale.totalMinor
        val diferenta = totalAsteptat - (cash + card + tichete)
        if (diferenta != 0L) {
            // Differences of up to 5 minor units are absorbed without a warning.
            if (abs(diferenta) > 5) avertismente +=
                "plăţile difereau cu ${lei(diferenta)} lei de totalul liniilor trimise; " +
                    "s-au potrivit pe el"
            // The largest payment takes the difference; on ties cash wins over card and card over
            // vouchers.
            when {
                cash >= card && cash >= tichete -> cash += diferenta
                card >= tichete -> card += diferenta
                else -> tichete += diferenta
            }
        }
        return JSONArray().apply {
            // Zero payments are left out, but negative ones are still sent.
            if (cash != 0L) put(plata(TIP_NUMERAR, cash))
            if (card != 0L) put(plata(TIP_CARD, card))
            if (tichete != 0L) put(plata(TIP_TICHETE, tichete))
        }
    }

    /**
     * value is in lei, converted from minor units.
     */
    private fun plata(tip: Int, minor: Long) =
        JSONObject().put("type", tip).put("value", minor / 100.0)

    private fun lei(minor: Long): String =
        String.format(Locale.US, "%.2f", minor / 100.0)
}
