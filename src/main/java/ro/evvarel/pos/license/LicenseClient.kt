package ro.evvarel.pos.license

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Clientul HTTP spre serverul de licențe. Trimite POST-uri cu corp JSON, citește un JSON de
 * răspuns.
 *
 * Apelurile sunt `suspend` și comută pe `Dispatchers.IO`.
 */
class LicenseClient(private val baseUrl: String) {

    /**
     * Activează o licență cumpărată. Trimite cheia + public key + fingerprint + device meta,
     * semnate cu cheia Keystore (proba de posesie). Întoarce token-ul primit de la server.
     */
    suspend fun activeaza(brut: String, model: String, versiune: String): LicenseResult<String> {
        // An empty normalized key means a bad format. The request is refused locally, before any
        // key generation or network call.
        val cheie = LicenseKey.normalizeaza(brut).ifEmpty {
            return LicenseResult.Refuz("cheie", "Cheia are alt format. Verifică literele și cifrele.")
        }
        // This call runs before sign() so the device key exists by the time signing happens.
        val amprenta = DeviceKey.fingerprint()
        // Seconds, not milliseconds. The same value is put in the body and in the signed text.
        val ts = System.currentTimeMillis() / 1000
        val corp = JSONObject().apply {
            put("cheie", cheie)
            put("cheiePublica", DeviceKey.publicKeyBase64())
            put("amprenta", amprenta)
            put("ts", ts)
            // The signed text joins the operation name with the same cheie, amprenta and ts put in
            // the body. The server can only match it if this format stays unchanged. The prefix
            // makes one operation's signature differ from another's.
            put("semnatura", DeviceKey.sign("activare|$cheie|$amprenta|$ts"))
            put("model", model)
            put("versiuneApp", versiune)
        }
        return cere("/api/activate.php", corp) { json -> json.getString("token") }
    }

    /**
     * Activează modul DEMO. Diferă de `activeaza()` doar prin lipsa cheii.
     */
    suspend fun activeazaDemo(model: String, versiune: String): LicenseResult<String> {
        val amprenta = DeviceKey.fingerprint()
        val ts = System.currentTimeMillis() / 1000
        val corp = JSONObject().apply {
            put("cheiePublica", DeviceKey.publicKeyBase64())
            put("amprenta", amprenta)
            put("ts", ts)
            put("semnatura", DeviceKey.sign("demo|$amprenta|$ts"))
            put("model", model)
            put("versiuneApp", versiune)
        }
        return cere("/api/demo.php", corp) { json -> json.getString("token") }
    }

    /** Verificarea periodică a licenței. */
    suspend fun verifica(brut: String, versiune: String): LicenseResult<RaspunsVerificare> {
        // Unlike activeaza(), an unnormalizable key is sent as typed, and that same value is
        // signed.
        val cheie = LicenseKey.normalizeaza(brut).ifEmpty { brut }
        val amprenta = DeviceKey.fingerprint()
        val ts = System.currentTimeMillis() / 1000
        val corp = JSONObject().apply {
            put("cheie", cheie)
            put("amprenta", amprenta)
            put("ts", ts)
            put("semnatura", DeviceKey.sign("verificare|$cheie|$amprenta|$ts"))
            put("versiuneApp", versiune)
        }
        return cere("/api/heartbeat.php", corp) { json ->
            RaspunsVerificare(
                stare = json.optString("stare"),
                token = if (json.has("token")) json.getString("token") else null,
                oraServer = json.optLong("ora") * 1000L,
                mesaj = json.optString("mesaj"),
            )
        }
    }

    /** Dezleagă cheia de acest dispozitiv. */
    suspend fun dezleaga(brut: String): LicenseResult<Unit> {
        val cheie = LicenseKey.normalizeaza(brut).ifEmpty { brut }
        val amprenta = DeviceKey.fingerprint()
        val ts = System.currentTimeMillis() / 1000
        val corp = JSONObject().apply {
            put("cheie", cheie)
            put("amprenta", amprenta)
            put("ts", ts)
            put("semnatura", DeviceKey.sign("dezlegare|$cheie|$amprenta|$ts"))
        }
        return cere("/api/deactivate.php", corp) { Unit }
    }

    /**
     * POST JSON → parse răspuns. `parse` extrage câmpurile specifice fiecărui endpoint.
     *
     * Un răspuns care nu e JSON (de ex. HTML) e raportat ca `raspuns_invalid`, cu prima linie
     * din corp, ca să nu ascundă cauza reală.
     */
    private suspend fun <T> cere(
        cale: String,
        corp: JSONObject,
        parse: (JSONObject) -> T,
    ): LicenseResult<T> = withContext(Dispatchers.IO) {
        var conexiune: HttpURLConnection? = null
        try {
            // cale starts with "/", so a trailing slash on baseUrl would double it.
            val url = URL(baseUrl.trimEnd('/') + cale)
            conexiune = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // Corpul cererii e logat cenzurat.
            Log.d(TAG, "→ POST $cale ${cenzureaza(corp)}")
            conexiune.outputStream.use { it.write(corp.toString().toByteArray(Charsets.UTF_8)) }

            val cod = conexiune.responseCode
            // Non-2xx bodies come from errorStream, which can be null. A null stream yields "",
            // and that ends up as raspuns_invalid.
            val flux = if (cod in 200..299) conexiune.inputStream else conexiune.errorStream
            val raspuns = flux?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            Log.d(TAG, "← $cod ${raspuns.take(500)}")

            // Un corp care nu se parsează ca JSON dă null.
            val json = runCatching { JSONObject(raspuns) }.getOrNull()
            // A missing "ok" reads as false, so only an explicit true reaches parse.
            if (json == null || !json.optBoolean("ok")) {
                if (json != null) {
                    val motiv = json.optString("motiv", "necunoscut")
                    val mesaj = json.optString("mesaj", "Serverul de licențe a refuzat cererea.")
                    return@withContext LicenseResult.Refuz(motiv, mesaj)
                }
                // Răspuns care NU e JSON parsabil — prima linie ajunge în mesajul de eroare.
                val preview = primaLinie(raspuns)
                val detaliu = "Serverul de licențe a răspuns cod $cod, nu JSON." +
                    if (preview != null) "\n\n$preview" else ""
                return@withContext LicenseResult.Refuz("raspuns_invalid", detaliu)
            }
            // If parse throws, for example when "token" is missing, the exception is not an
            // IOException and lands in the generic catch below.
            LicenseResult.Ok(parse(json))
        } catch (e: IOException) {
            // Erorile de I/O (DNS / TLS / connection refused / timeout) merg sub "FaraRetea".
            Log.w(TAG, "fără rețea către $baseUrl$cale", e)
            LicenseResult.FaraRetea("Nu am putut contacta serverul de licențe. " +
                "Verifică internetul tabletei.")
        } catch (e: Exception) {
            Log.w(TAG, "eroare la $baseUrl$cale", e)
            LicenseResult.FaraRetea("Eroare la contactarea serverului: ${e.message}")
        } finally {
            // Runs on every path, including early returns from withContext.
            conexiune?.disconnect()
        }
    }

    private companion object {
        const val TAG = "Licente"
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 15_000
    }
}

/** Câmpuri criptografice înlocuite cu „…” în reprezentarea corpului. */
private val CAMPURI_ASCUNSE = setOf("semnatura", "cheiePublica")

/**
 * Only top-level keys are checked, and masked fields keep their name, so the output still shows
 * that the field was sent.
 */
internal fun cenzureaza(corp: JSONObject): String {
    val iesire = JSONObject()
    for (chei in corp.keys()) {
        iesire.put(chei, if (chei in CAMPURI_ASCUNSE) "\u2026" else corp.get(chei))
    }
    return iesire.toString()
}

/**
 * Prima linie nevidă dintr-un corp HTML, fără tag-uri, tăiată la 200 de caractere.
 */
internal fun primaLinie(text: String): String? =
    text.replace(Regex("<[^>]*>"), " ")
        .lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        ?.take(200)
