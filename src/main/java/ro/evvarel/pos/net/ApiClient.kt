/*
 * Talks to the POS server over HTTP and turns its JSON into domain objects. Each public suspend
 * method passes a method, path, optional JSON body and a parse lambda to the private call. call
 * runs on the IO dispatcher, stops at once when settings are not configured, logs the request and
 * reply to ApiLog, and maps non-2xx codes and every caught exception to NetResult.Failure.
 * Exceptions thrown inside a parse lambda, such as a missing JSON key or SerieDepasita, are caught
 * by the same handlers. Health replies also record the server's backend in BackendGestiune.
 * SaleExport.toJson at the end serialises a sale on its own.
 */
package ro.evvarel.pos.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.fiscal.VatClass
import org.json.JSONArray

/**
 * Client HTTP către server.
 *
 * Tot apelul rulează în [Dispatchers.IO]; excepțiile se întorc
 * ca [NetResult.Failure].
 */
class ApiClient(private val settings: ApiSettings) {

    /**
     * Connecting is allowed 5 s and each read 20 s; a timeout becomes the "Serverul nu răspunde"
     * failure.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
        const val READ_TIMEOUT_MS = 20_000
        /** Câte rânduri citim cel mult la o interogare a numerelor dintr-o serie. */
        const val MAXIM_RANDURI = 1_000
    }

    /**
     * Example: store "Centru" and a known backend give "Serverul răspunde — Centru (label)"; a
     * blank store gives "Serverul răspunde.".
     */
    suspend fun checkHealth(): NetResult<String> = call("GET", "/health") { body ->
        val json = JSONObject(body)
        val store = json.optString("store")
        // Called for its side effect as well: every health check records the backend.
        val backend = retineBackend(json)
        buildString {
            append(if (store.isBlank()) "Serverul răspunde." else "Serverul răspunde — $store")
            if (backend != Backend.NECUNOSCUT) append(" (${backend.eticheta})")
        }
    }

    /** Întreabă serverul ce backend deservește (vezi [Backend]) și îl reține. */
    suspend fun aflaBackend(): NetResult<Backend> = call("GET", "/health") { retineBackend(JSONObject(it)) }

    /**
     * Both health methods go through here, so BackendGestiune always holds the most recently
     * reported backend.
     */
    private fun retineBackend(health: JSONObject): Backend {
        val backend = Backend.din(health.optString("backend"))
        BackendGestiune.retine(backend)
        return backend
    }

    /** Înregistrează device-ul pe server și primește casa și magazinul. */
    suspend fun register(deviceId: String): NetResult<PairResult> =
        call("POST", "/inregistrare", JSONObject().put("deviceId", deviceId).toString()) { body ->
            val json = JSONObject(body)
            // Missing fields become empty strings rather than a failure.
            PairResult(registerName = json.optString("register"), store = json.optString("store"))
        }

    /**
     * A missing "products" array makes getJSONArray throw JSONException, which call reports as an
     * UNKNOWN failure.
     */
    suspend fun fetchProducts(): NetResult<List<Product>> =
        call("GET", "/produse") { body ->
            val array = JSONObject(body).getJSONArray("products")
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // The class letter is matched case-insensitively; a missing or unknown letter
                    // falls back to VatClass.A.
                    val vat = VatClass.entries.firstOrNull {
                        it.letter.equals(item.optString("vatClass"), ignoreCase = true)
                    } ?: VatClass.A
                    // isNull is true for both a missing key and an explicit null, so stock and
                    // barcode are null in both cases; a blank category becomes "all", and
                    // colorSeed hashes that same string so products of one category share a seed.
                    add(
                        Product(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            categoryId = item.optString("category").ifBlank { "all" },
                            price = Money(item.optLong("priceMinor")),
                            stock = if (item.isNull("stock")) null else item.optInt("stock"),
                            barcode = if (item.isNull("barcode")) null else item.optString("barcode"),
                            vatClass = vat,
                            colorSeed = item.optString("category")
                                .ifBlank { "all" }.hashCode(),
                        )
                    )
                }
            }
        }

    /** Operatorii de la casă. */
    suspend fun fetchOperatori(): NetResult<List<OperatorSedona>> =
        call("GET", "/operatori") { body ->
            val array = JSONObject(body).optJSONArray("operatori")
            // A missing "operatori" array is a successful empty list, not a failure.
            if (array == null) return@call emptyList()
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // optInt yields 0 for a missing id.
                    add(OperatorSedona(id = item.optInt("id"), nume = item.optString("name")))
                }
            }
        }

    /** Autentifică un operator; parola nu ajunge în jurnal. */
    suspend fun loginOperator(operatorId: Int, parola: String): NetResult<SesiuneOperator> =
        call(
            "POST",
            "/operatori/login",
            JSONObject().put("operatorId", operatorId).put("password", parola).toString(),
            logBody = JSONObject().put("operatorId", operatorId).put("password", "***").toString(),
        ) { body ->
            val json = JSONObject(body)
            // When the reply lacks operatorId, the requested id is kept; negative sale defaults to
            // false.
            SesiuneOperator(
                json.optInt("operatorId", operatorId),
                json.optString("name"),
                json.optBoolean("allowsNegativeSale", false),
            )
        }

    /** Datele firmei. */
    suspend fun fetchFirma(): NetResult<FirmaInfo> = call("GET", "/firma") { body ->
        JSONObject(body).getJSONObject("firma").let {
            // These keys are capitalised, unlike those of the other endpoints.
            FirmaInfo(
                idFirma = it.optInt("IdFirma"),
                nume = it.optString("NumeFirma"),
                codFiscal = it.optString("CodFiscal"),
                oras = it.optString("Oras"),
            )
        }
    }

    /** Gestiunile firmei. */
    suspend fun fetchGestiuni(): NetResult<List<Gestiune>> = call("GET", "/gestiuni") { body ->
        val array = JSONObject(body).optJSONArray("gestiuni")
        if (array == null) emptyList() else buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(Gestiune(
                    id = item.optInt("Id"),
                    nume = item.optString("Nume"),
                ))
            }
        }
    }

    /** Plajele de serie ale facturilor (Tip=F). */
    suspend fun fetchSeriiFacturi(): NetResult<List<SerieDocument>> =
        call("GET", "/tabel/plaje?Tip=F&limit=200") { body ->
            val array = JSONObject(body).optJSONArray("rows") ?: return@call emptyList()
            // The request asks for at most 200 ranges; only the string "1" in Implicita marks the
            // default series.
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(SerieDocument(
                        serie = item.optString("Serie"),
                        deLa = item.optInt("NrI"),
                        panaLa = item.optInt("NrS"),
                        descriere = item.optString("Obs"),
                        implicita = item.optString("Implicita") == "1",
                    ))
                }
            }
        }

    /**
     * Numerele deja folosite într-o serie.
     *
     * Dacă seria atinge limita de citire, nu ghicim (vezi [SerieDepasita]).
     */
    suspend fun numereSerie(serie: String): NetResult<List<Int>> =
        call("GET", "/tabel/facturi?SerieFac=${codat(serie)}&limit=$MAXIM_RANDURI") { body ->
            val array = JSONObject(body).optJSONArray("rows") ?: return@call emptyList()
            // The series is URL-encoded into the query, and at most MAXIM_RANDURI rows are
            // requested.
            val numere = buildList {
                for (i in 0 until array.length()) add(array.getJSONObject(i).optInt("NrFac"))
            }
            // A full page may hide more rows, so 999 numbers are returned but 1000 throw; call
            // turns SerieDepasita into a SERVER failure that carries this message.
            if (numere.size >= MAXIM_RANDURI) {
                throw SerieDepasita(
                    "Seria „$serie” are cel puțin $MAXIM_RANDURI documente, iar citirea e limitată la atât. " +
                        "Numărul următor nu poate fi aflat sigur — e nevoie de o alocare de număr pe server.")
            }
            numere
        }

    /** A mai scris cineva bonul ăsta? Caută marcajul bonului în facturi. */
    suspend fun bonDejaScris(idBon: String): NetResult<Boolean> =
        call("GET", "/tabel/facturi?AlteObs=${codat(FacturiBuilder.marcaj(idBon))}&limit=1") { body ->
            val json = JSONObject(body)
            // With limit=1 either a positive count or a single returned row is enough to answer
            // true.
            val count = json.optInt("count")
            if (count > 0) true else ((json.optJSONArray("rows")?.length() ?: 0) > 0)
        }

    /** Scrie bonul ca factură. */
    suspend fun postFactura(
        sale: SaleExport,
        numar: Int,
        numeCasa: String,
        serie: String,
    ): NetResult<Int> {
        // Firm and warehouse ids come from settings at call time, not from the sale.
        val json = FacturiBuilder.cerere(
            sale = sale,
            numar = numar,
            numeCasa = numeCasa,
            serie = serie,
            idFirma = settings.idFirma,
            idGestiune = settings.idGestiune,
        )
        // Logged before the request, so the intent is recorded even when the call fails.
        ApiLog.add("bon ${sale.id} → $serie $numar, casa „$numeCasa”")
        // Returns the server's "id", or 0 when it is missing.
        return call("POST", "/facturi", json.toString()) { body -> JSONObject(body).optInt("id") }
    }

    /** Bonul ca **bon fiscal**, prin Sedona — [BonSedonaBuilder]. */
    suspend fun postBonSedona(sale: SaleExport): NetResult<Int> {
        // The builder supplies the request, a computed total in minor units and a list of
        // warnings.
        val rezultat = BonSedonaBuilder.cerere(sale)
        val id = sale.id
        // Minor units over 100, e.g. 1250 becomes 12.5 lei.
        val lei = rezultat.totalMinor / 100.0
        val operatorSedona = sale.operatorSedonaId?.let { ", operator $it" } ?: ", operatorul implicit"
        ApiLog.add("bon $id → Sedona, total calculat $lei lei$operatorSedona")
        // Each warning gets its own indented log line before sending; warnings do not stop the
        // request.
        for (atentie in rezultat.avertismente) ApiLog.add("   atenție: $atentie")
        // Returns "orderId", or 0 when it is missing.
        return call("POST", "/bonSedona", rezultat.cerere.toString()) { body ->
            JSONObject(body).optInt("orderId")
        }
    }

    /** Codează o valoare pentru query string. */
    private fun codat(valoare: String): String = URLEncoder.encode(valoare, "UTF-8")

    /** Atinsul limitei e semnalat, nu tăcut — vezi [MAXIM_RANDURI]. */
    class SerieDepasita(message: String) : Exception(message)

    /** Core HTTP: excepțiile se întorc ca eșec, conexiunea se închide mereu. */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: String? = null,
        logBody: String? = body,
        parse: (String) -> T,
    ): NetResult<T> = withContext(Dispatchers.IO) {
        // Checked before any logging of the body or opening a connection.
        if (!settings.configured) {
            ApiLog.add("→ $method $path — anulat: serverul nu e configurat")
            return@withContext fail(NetError.Kind.NOT_CONFIGURED, "Serverul nu e configurat.")
        }
        val start = System.currentTimeMillis()
        ApiLog.add("→ $method $path")
        // logBody is logged instead of body, which lets loginOperator mask the password.
        ApiLog.addBody("   trimis:", logBody)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(settings.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                // Antetul Authorization se trimite doar dacă e setat un token.
                if (settings.token.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer ${settings.token}")
                }
                // doOutput and Content-Type are set only for requests that carry a body.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null; the text then falls back to empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            ApiLog.add("  ← $code (${System.currentTimeMillis() - start} ms)")
            ApiLog.addBody("   raspuns:", responseText)
            // Parse errors thrown while building Success propagate to the catch blocks below.
            if (code in 200..299) {
                NetResult.Success(parse(responseText))
            } else {
                // A 401 always gets AUTH and a fixed message; any other code uses the reply's
                // "error" field or a generic text with the code.
                fail(
                    kind = if (code == 401) NetError.Kind.AUTH else NetError.Kind.SERVER,
                    message = if (code == 401) {
                        "Codul de siguranță nu e acceptat de server."
                    } else {
                        messageFrom(responseText) ?: "Serverul a răspuns cu eroarea $code."
                    },
                )
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are IOExceptions, so their handlers
            // must precede the IOException one to keep their specific messages.
            ApiLog.add("  ← EROARE rețea: nu găsesc serverul")
            fail(NetError.Kind.NETWORK, "Nu găsesc serverul la adresa ${settings.baseUrl}.", e)
        } catch (e: SocketTimeoutException) {
            ApiLog.add("  ← EROARE: serverul nu răspunde (${System.currentTimeMillis() - start} ms)")
            fail(NetError.Kind.NETWORK, "Serverul nu răspunde.", e)
        } catch (e: IOException) {
            ApiLog.add("  ← EROARE rețea: ${e.message}")
            fail(NetError.Kind.NETWORK, e.message ?: "Nu s-a putut contacta serverul.", e)
        } catch (e: SerieDepasita) {
            // Must precede the generic Exception handler so the series message stays a SERVER
            // failure; no log line is added for it.
            fail(NetError.Kind.SERVER, e.message.orEmpty(), e)
        } catch (e: Exception) {
            ApiLog.add("  ← EROARE ${e.javaClass.simpleName}: ${e.message}")
            fail(NetError.Kind.UNKNOWN, e.message ?: "Eroare neașteptată.", e)
        } finally {
            // Runs after both success and failure.
            connection?.disconnect()
        }
    }

    /** Mesajul din câmpul "error" al răspunsului, dacă există. */
    private fun messageFrom(body: String): String? = try {
        // A non-JSON body throws and yields null, as does a blank "error" field.
        JSONObject(body).optString("error").ifBlank { null }
    } catch (e: Exception) {
        null
    }

    private fun fail(kind: NetError.Kind, message: String, cause: Throwable? = null) =
        NetResult.Failure(NetError(kind, message, cause))
}

// --- Serializare minimă cu org.json ---

fun SaleExport.toJson(): JSONObject = JSONObject().apply {
    // Copies each sale field under its own key; numeric amounts are written as they are held, with
    // no conversion.
    put("id", id)
    put("register", registerName)
    put("timestamp", timestampIso)
    put("subtotalMinor", subtotalMinor)
    put("discountMinor", discountMinor)
    put("serviceChargeMinor", serviceChargeMinor)
    put("vatMinor", vatMinor)
    put("totalMinor", totalMinor)
    put("tender", tender)
    put("taxeMinor", taxeMinor)
    put("plataDetaliu", plataDetaliu)
    put("cashMinor", cashMinor)
    put("cardMinor", cardMinor)
    put("ticheteMinor", ticheteMinor)
    // The client object is written only when a client exists; otherwise the key is absent.
    client?.let { c ->
        put("client", JSONObject()
            .put("nume", c.nume)
            .put("codFiscal", c.codFiscal)
            .put("nrReg", c.nrReg)
            .put("sediu", c.sediu)
            .put("judet", c.judet)
            .put("oras", c.oras)
            .put("cont", c.cont)
            .put("banca", c.banca))
    }
    // JSONObject.NULL keeps the key with an explicit null, whereas put with a plain null would
    // remove it.
    put("fiscalReceiptNumber", fiscalReceiptNumber ?: JSONObject.NULL)
    put("operatorSedonaId", operatorSedonaId ?: JSONObject.NULL)
    // Lines keep their list order in the array.
    put("lines", JSONArray().apply {
        lines.forEach {
            put(JSONObject().apply {
                put("productId", it.productId)
                put("name", it.name)
                put("quantity", it.quantity)
                put("unitPriceMinor", it.unitPriceMinor)
                put("totalMinor", it.totalMinor)
                put("vatClass", it.vatClass)
                put("um", it.um)
                put("cod", it.cod ?: JSONObject.NULL)
                // The line's barcode is sent under the key "codP".
                put("codP", it.barcode ?: JSONObject.NULL)
                put("vatRate", it.vatRate ?: JSONObject.NULL)
                put("vatIncluded", it.vatIncluded)
                put("taxa", it.taxa)
            })
        }
    })
}
