package ro.evvarel.pos.stubs

// Stand-in helper (not part of the app): the small HTTP(S) server on 127.0.0.1 that the
// stand-ins in stubs/ answer through.

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.net.ssl.SSLContext

/** A request as the stand-ins see it. */
class Cerere(
    val metoda: String,
    val cale: String,
    val query: Map<String, String>,
    val antete: Map<String, String>,
    val corp: ByteArray,
) {
    val text: String get() = String(corp, Charsets.UTF_8)
}

/** An answer: status, body bytes, content type. */
class Raspuns(val cod: Int, val corp: ByteArray, val tip: String = "application/json; charset=utf-8") {
    constructor(cod: Int, json: Any) : this(cod, json.toString().toByteArray(Charsets.UTF_8))
}

/** Listens on 127.0.0.1:[port] (0 = any free port); https when [ssl] is given. */
class StubHttp(port: Int, ssl: SSLContext? = null, private val raspunde: (Cerere) -> Raspuns) : AutoCloseable {
    private val server: HttpServer = (if (ssl == null) HttpServer.create() else HttpsServer.create().apply {
        httpsConfigurator = HttpsConfigurator(ssl)
    }).apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0) }

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val r = try {
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val antete = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                raspunde(Cerere(ex.requestMethod, ex.requestURI.path, query, antete, ex.requestBody.readBytes()))
            } catch (e: Exception) {
                Raspuns(400, org.json.JSONObject().put("error", "Cerere invalidă: ${e.message}"))
            }
            ex.responseHeaders.add("Content-Type", r.tip)
            ex.sendResponseHeaders(r.cod, if (r.corp.isEmpty()) -1 else r.corp.size.toLong())
            ex.responseBody.use { it.write(r.corp) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
