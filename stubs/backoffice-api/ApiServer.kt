/*
 * Answers each request under a lock on the server. The bearer token must equal the seed's, and
 * then the method and path choose the handler. Device registrations, invoices and sedona receipts
 * are kept in memory, and /tabel/facturi reads the invoices and receipts back. An invoice is
 * refused when it has no products, when its number falls outside the seeded range for its series,
 * or when the series and number already exist.
 */
package ro.evvarel.pos.stubs

// Stand-in (not part of the app): a small working replacement for the back-office API server
// that net/ApiClient talks to. It answers as the "facturis" or the "sedona" back-end (start
// option), checks the bearer token, keeps in memory what it is sent and answers from that,
// seeded from stubs/backoffice-api/seed.json.

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(
    val backend: String,
    port: Int = 0,
    seed: File = File("stubs/backoffice-api/seed.json"),
) : AutoCloseable {
    private val date = JSONObject(seed.readText())
    val token: String = date.getString("token")
    private val casePeDispozitiv = LinkedHashMap<String, String>()
    /** Invoices written (their "camp"), the seeded ones first. */
    val facturi: MutableList<JSONObject> = date.getJSONArray("facturi").let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
    val bonuriSedona = mutableListOf<JSONObject>()
    private val http = StubHttp(port) { synchronized(this) { raspunde(it) } }
    val port: Int get() = http.port

    /** The pairing code the app reads (what its QR code holds). */
    val codImperechere: String
        get() = JSONObject().put("t", "pos-api").put("url", "http://127.0.0.1:$port")
            .put("token", token).put("store", date.getString("store")).toString()

    private fun eroare(cod: Int, mesaj: String) = Raspuns(cod, JSONObject().put("error", mesaj))

    private fun raspunde(c: Cerere): Raspuns {
        if (c.antete["authorization"] != "Bearer $token") return eroare(401, "Token invalid.")
        val corp = if (c.corp.isEmpty()) JSONObject() else JSONObject(c.text)
        return when ("${c.metoda} ${c.cale}") {
            "GET /health" -> Raspuns(200, JSONObject().put("ok", true).put("store", date.getString("store")).put("backend", backend))
            "POST /inregistrare" -> {
                val dispozitiv = corp.optString("deviceId").ifBlank { return eroare(400, "Lipsește deviceId.") }
                val casa = casePeDispozitiv.getOrPut(dispozitiv) { "Casa ${casePeDispozitiv.size + 1}" }
                Raspuns(200, JSONObject().put("register", casa).put("store", date.getString("store")))
            }
            "GET /produse" -> Raspuns(200, JSONObject().put("products", date.getJSONArray("products")))
            "GET /operatori" -> Raspuns(200, JSONObject().put("operatori", JSONArray(operatori().map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
            })))
            "POST /operatori/login" -> {
                val op = operatori().firstOrNull { it.getInt("id") == corp.optInt("operatorId") }
                    ?: return eroare(404, "Operator necunoscut.")
                if (op.getString("password") != corp.optString("password")) return eroare(403, "Parolă greșită.")
                Raspuns(200, JSONObject().put("operatorId", op.getInt("id")).put("name", op.getString("name"))
                    .put("allowsNegativeSale", op.optBoolean("allowsNegativeSale")))
            }
            "GET /firma" -> Raspuns(200, JSONObject().put("firma", date.getJSONObject("firma")))
            "GET /gestiuni" -> Raspuns(200, JSONObject().put("gestiuni", date.getJSONArray("gestiuni")))
            "GET /tabel/plaje" -> tabel(plaje(), c.query)
            "GET /tabel/facturi" -> tabel(facturi + bonuriSedona.map { JSONObject().put("AlteObs", it.getString("token")) }, c.query)
            "POST /facturi" -> scrieFactura(corp)
            "POST /bonSedona" -> if (backend != "sedona") eroare(404, "Doar pe sedona.") else scrieBon(corp)
            else -> eroare(404, "Cale necunoscută: ${c.cale}")
        }
    }

    private fun operatori() = date.getJSONArray("operatori").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun plaje() = date.getJSONArray("plaje").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Rows whose columns equal every query value except `limit`; `count` is all matches. */
    private fun tabel(randuri: List<JSONObject>, query: Map<String, String>): Raspuns {
        val filtre = query - "limit"
        val gasite = randuri.filter { r -> filtre.all { (k, v) -> r.opt(k)?.toString() == v } }
        val limita = query["limit"]?.toIntOrNull() ?: gasite.size
        return Raspuns(200, JSONObject().put("count", gasite.size).put("rows", JSONArray(gasite.take(limita))))
    }

    private fun scrieFactura(corp: JSONObject): Raspuns {
        val camp = corp.getJSONObject("camp")
        val serie = camp.getString("SerieFac")
        val numar = camp.getInt("NrFac")
        if ((corp.optJSONArray("produse")?.length() ?: 0) == 0) return eroare(400, "Factura nu are produse.")
        plaje().firstOrNull { it.optString("Tip") == "F" && it.getString("Serie") == serie }?.let {
            if (numar !in it.getInt("NrI")..it.getInt("NrS")) return eroare(400, "Numărul $numar e în afara plajei seriei $serie.")
        }
        if (facturi.any { it.optString("SerieFac") == serie && it.optInt("NrFac") == numar }) {
            return eroare(409, "Numărul $numar din seria $serie există deja.")
        }
        facturi += JSONObject(camp.toString()).put("produse", corp.getJSONArray("produse"))
        return Raspuns(200, JSONObject().put("id", facturi.size))
    }

    private fun scrieBon(corp: JSONObject): Raspuns {
        val linii = corp.optJSONArray("linii") ?: JSONArray()
        if (linii.length() == 0) return eroare(400, "Bonul nu are linii.")
        val produse = date.getJSONArray("products").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
        for (i in 0 until linii.length()) {
            val id = linii.getJSONObject(i).getInt("productId").toString()
            if (id !in produse) return eroare(400, "Produs necunoscut: $id")
        }
        bonuriSedona += corp
        return Raspuns(200, JSONObject().put("orderId", bonuriSedona.size))
    }

    override fun close() = http.close()

    companion object {
        /** Start: `ApiServer [facturis|sedona] [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = ApiServer(args.getOrElse(0) { "facturis" }, args.getOrNull(1)?.toInt() ?: 8080)
            println("Back-office API (${s.backend}) on http://127.0.0.1:${s.port}\npairing code: ${s.codImperechere}")
        }
    }
}
