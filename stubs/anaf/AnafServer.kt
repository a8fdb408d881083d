package ro.evvarel.pos.stubs

// Stand-in (not part of the app): a replacement for the public company lookup by tax code
// (ANAF's VAT payer service) that net/Anaf calls. It answers POST .../tva from its own small
// register, stubs/anaf/registru.json, in the fields Anaf reads.

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AnafServer(port: Int = 0, registru: File = File("stubs/anaf/registru.json")) : AutoCloseable {
    private val firme = JSONObject(registru.readText())
    private val http = StubHttp(port) { c ->
        if (c.metoda != "POST" || c.cale != CALE) return@StubHttp Raspuns(404, JSONObject().put("message", "Not Found"))
        val found = JSONArray()
        val notfound = JSONArray()
        val cerute = JSONArray(c.text)
        for (i in 0 until cerute.length()) {
            val cui = cerute.getJSONObject(i).getLong("cui")
            val data = cerute.getJSONObject(i).optString("data")
            val firma = firme.optJSONObject(cui.toString())
            if (firma == null) notfound.put(JSONObject().put("cui", cui))
            else found.put(JSONObject(firma.toString()).apply { getJSONObject("date_generale").put("cui", cui).put("data", data) })
        }
        Raspuns(200, JSONObject().put("cod", 200).put("message", "SUCCESS").put("found", found).put("notfound", notfound))
    }
    val port: Int get() = http.port
    /** What Anaf.adresa is set to, to ask this register. */
    val adresa: String get() = "http://127.0.0.1:$port$CALE"

    override fun close() = http.close()

    companion object {
        const val CALE = "/api/PlatitorTvaRest/v9/tva"

        /** Start: `AnafServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = AnafServer(args.getOrNull(0)?.toInt() ?: 8081)
            println("ANAF register on ${s.adresa}")
        }
    }
}
