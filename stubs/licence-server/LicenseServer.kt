package ro.evvarel.pos.stubs

// Stand-in (not part of the app): the licence server that license/LicenseClient calls. It always
// refuses: each of its paths answers with the refusal the client reads ({"ok":false,...}).

import org.json.JSONObject

class LicenseServer(port: Int = 0) : AutoCloseable {
    /** The paths asked for, in order. */
    val cereri = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val http = StubHttp(port) { c ->
        cereri += c.cale
        if (c.metoda == "POST" && c.cale in CAI) {
            Raspuns(403, JSONObject().put("ok", false).put("motiv", "refuzat").put("mesaj", MESAJ))
        } else {
            Raspuns(404, JSONObject().put("ok", false).put("motiv", "cale").put("mesaj", "Cale necunoscută."))
        }
    }
    val port: Int get() = http.port
    val adresa: String get() = "http://127.0.0.1:$port"

    override fun close() = http.close()

    companion object {
        val CAI = setOf("/api/activate.php", "/api/demo.php", "/api/heartbeat.php", "/api/deactivate.php")
        const val MESAJ = "Serverul de licențe de test refuză orice cerere."

        /** Start: `LicenseServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("Licence server (always refuses) on ${LicenseServer(args.getOrNull(0)?.toInt() ?: 8082).adresa}")
        }
    }
}
