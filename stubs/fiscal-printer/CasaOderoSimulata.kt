/*
 * STAND-IN, not part of the app: a plain stand-in for a Beko fiscal register driven through the
 * OderoPOS app (JSON over HTTP), so that OderoPrinter runs on this machine. It listens on
 * 127.0.0.1 only, answers the driver's POSTs (/command/ecr/fiscal, /command/payment,
 * /command/transaction-data), keeps the daily totals and the cash drawer, refuses what the
 * driver's own rules expect a register to refuse (payments short of the total, taking out more
 * cash than the drawer holds) and keeps every document it printed so a test can read it back.
 * Point the app at it with fiscal_device=ODERO, fiscal_tcp_host=127.0.0.1, fiscal_tcp_port=<port>.
 */
package ro.evvarel.pos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONObject

class CasaOderoSimulata(port: Int = 0) : AutoCloseable {

    /** Un document tipărit: tipul ("bon", "nefiscal", "raport X", "raport Z", "numerar") și comanda primită. */
    data class Document(val tip: String, val comanda: JSONObject, val numar: Int)

    val documente = mutableListOf<Document>()
    var sertarMinor = 0L
        private set
    var vanzariZiMinor = 0L
        private set
    private var numarBon = 0
    private var numarZ = 0
    /** Plățile cu cardul trecute pe terminal, după cererea lor. */
    val plataCard = HashMap<String, JSONObject>()
    /** Fără hârtie, casa refuză bonurile. */
    var faraHartie = false

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/command/") { ex -> raspunde(ex) }
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    @Synchronized
    private fun raspunde(ex: HttpExchange) {
        val cerere = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val raspuns = when (ex.requestURI.path) {
            "/command/ecr/fiscal" -> fiscal(cerere.getJSONObject("fiscalCommand"))
            "/command/payment" -> card(cerere)
            "/command/transaction-data" -> plataCard[cerere.optString("transactionRequestId")]
                ?.let { JSONObject().put("success", true).put("extras", it) }
                ?: JSONObject().put("success", false).put("extras", "tranzacție necunoscută")
            else -> null
        }
        val corp = (raspuns ?: JSONObject().put("success", false)).toString().toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(if (raspuns == null) 404 else 200, corp.size.toLong())
        ex.responseBody.use { it.write(corp) }
    }

    private fun card(cerere: JSONObject): JSONObject {
        val extras = JSONObject().put("wasSuccessful", true)
            .put("receiptNumber", "C${plataCard.size + 1}").put("approvalCode", "A${plataCard.size + 1}")
            .put("amount", cerere.getDouble("amount"))
        plataCard[cerere.getString("requestId")] = extras
        return JSONObject().put("success", true).put("extras", extras)
    }

    private fun fiscal(c: JSONObject): JSONObject {
        val rezultat = when {
            c.optJSONObject("command")?.optString("cmdCode") == "GetStatus" -> JSONObject().put("status",
                JSONObject().put("system", JSONObject().put("info", JSONObject().put("isFiscalised", true)))
                    .put("printer", JSONObject().put("error", JSONObject().put("outOfPaper", false))))
            c.has("sale") -> bon(c.getJSONObject("sale"))
            c.has("nonFiscalReceipt") -> {
                documente += Document("nefiscal", c, ++numarBon)
                JSONObject().put("nonFiscalReceipt", JSONObject().put("recNo", numarBon))
            }
            c.has("report") -> raport(c)
            c.has("cashOperation") -> numerar(c)
            else -> eroare(1, "FR_UNKNOWN_COMMAND", "comandă necunoscută")
        }
        return JSONObject().put("success", true)
            .put("extras", JSONObject().put("result", JSONObject().put("fiscalResult", rezultat)))
    }

    private fun bon(sale: JSONObject): JSONObject {
        val produse = sale.getJSONArray("products")
        var total = 0L
        for (i in 0 until produse.length()) {
            val p = produse.getJSONObject(i)
            total += (minor(p.getString("price")) * cantitate(p.getString("quantity"))).roundToLong()
            if (p.has("discountValue")) total += minor(p.getString("discountValue"))
        }
        val plati = sale.getJSONArray("paymentMethods")
        var platit = 0L
        var numerar = 0L
        for (i in 0 until plati.length()) {
            val v = minor(plati.getJSONObject(i).getString("value"))
            platit += v
            if (plati.getJSONObject(i).getInt("paymentMethodId") == 0) numerar += v
        }
        if (platit < total) return eroare(2, "FR_PAYMENT_SHORT", "plata nu acoperă totalul")
        if (faraHartie) return eroare(4, "FR_NO_PAPER", "nu mai e hârtie")
        val rest = platit - total
        sertarMinor += numerar - rest
        vanzariZiMinor += total
        documente += Document("bon", JSONObject().put("sale", sale), ++numarBon)
        return JSONObject().put("saleResponse", JSONObject().put("recNo", numarBon).put("changeDue", suma(rest)))
    }

    private fun raport(c: JSONObject): JSONObject {
        val z = c.getJSONObject("report").getString("type") == "Z"
        val r = JSONObject().put("dailyTotal", suma(vanzariZiMinor))
        if (z) {
            vanzariZiMinor = 0
            r.put("zNumber", ++numarZ)
        }
        documente += Document(if (z) "raport Z" else "raport X", c, if (z) numarZ else 0)
        return r
    }

    private fun numerar(c: JSONObject): JSONObject {
        val v = minor(c.getJSONObject("cashOperation").getString("amount"))
        if (sertarMinor + v < 0) return eroare(3, "FR_BAD_AMOUNT", "suma depășește numerarul din sertar")
        sertarMinor += v
        documente += Document("numerar", c, 0)
        return JSONObject().put("cashInDrawer", suma(sertarMinor))
    }

    private fun eroare(cod: Int, nativ: String, descriere: String) = JSONObject()
        .put("result", JSONObject().put("code", cod).put("nativeCode", nativ).put("description", descriere))

    private fun minor(text: String) = (text.replace(',', '.').toDouble() * 100).roundToLong()
    private fun cantitate(text: String) = text.replace(',', '.').toDouble()
    private fun suma(minor: Long) = String.format(Locale.US, "%.2f", minor / 100.0).replace('.', ',')
}

/** Pornește casa simulată de mână: argumentul e portul (implicit 9292, portul OderoPOS). */
fun main(args: Array<String>) {
    val casa = CasaOderoSimulata(args.firstOrNull()?.toInt() ?: 9292)
    println("Casa Odero simulată ascultă pe 127.0.0.1:${casa.port}")
    Thread.currentThread().join()
}
