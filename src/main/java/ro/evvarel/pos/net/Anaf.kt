/*
 * Looks up a company by fiscal code and maps the reply to FirmaAnaf. cauta keeps only the digits,
 * posts a one-element JSON array with that number and today's date to `adresa` on the IO
 * dispatcher, then hands the reply text to citeste. citeste picks one entry from the reply and
 * builds county, city and street, falling back to the plain-text address when the detailed address
 * fields are absent or blank. Every problem becomes a NetResult.Failure through esec, never an
 * exception. The date formatter is shared by all callers and is locked on each use.
 */
package ro.evvarel.pos.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caută datele unei firme după CUI în API-ul public al ANAF
 * (`PlatitorTvaRest/v9`): denumire, cod fiscal, număr de înregistrare,
 * județ, oraș, sediu, plata TVA și starea firmei.
 */
object Anaf {

    /**
     * Public so that settings can offer it as the default or reset value for `adresa`.
     */
    const val URL_TVA = "https://webservicesp.anaf.ro/api/PlatitorTvaRest/v9/tva"
    /**
     * Used for both the connect timeout and the read timeout, so a silent host fails after at most
     * about 10 s per phase.
     */
    private const val TIMEOUT_MS = 10_000

    /** Adresa serviciului; implicit cea de mai sus, o setare o poate îndrepta spre alt server. */
    var adresa: String = URL_TVA

    /**
     * SimpleDateFormat is not thread-safe, so every format call locks on it; Locale.US keeps the
     * output as ASCII digits.
     */
    private val ziua = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Trimite CUI-ul (doar cifrele) cu data de azi și citește răspunsul.
     */
    suspend fun cauta(cui: String, url: String = adresa): NetResult<FirmaAnaf> = withContext(Dispatchers.IO) {
        // Spaces, dashes and prefixes are dropped, e.g. "RO 123-45" becomes "12345".
        val numar = cui.filter { it.isDigit() }
        // Blank or letters-only input fails here, before any network call.
        if (numar.isEmpty()) {
            return@withContext esec(NetError.Kind.NOT_CONFIGURED, "Scrie CUI-ul, apoi apasă butonul.")
        }
        // Body shape is [{"cui": 12345, "data": "yyyy-MM-dd"}]; the digits must fit in a Long, so
        // a value too long for Long (20 or more digits) returns "CUI prea lung" instead.
        val corp = JSONArray().put(
            JSONObject()
                .put("cui", numar.toLongOrNull() ?: return@withContext esec(NetError.Kind.NOT_CONFIGURED, "CUI prea lung."))
                .put("data", synchronized(ziua) { ziua.format(Date()) }),
        ).toString()

        try {
            // A malformed `url` throws MalformedURLException, an IOException, so it ends up as a
            // NETWORK failure below.
            val cn = URL(url).openConnection() as HttpURLConnection
            cn.requestMethod = "POST"
            // Required before outputStream can be written for the POST body.
            cn.doOutput = true
            cn.connectTimeout = TIMEOUT_MS
            cn.readTimeout = TIMEOUT_MS
            cn.setRequestProperty("Content-Type", "application/json")
            cn.setRequestProperty("User-Agent", "1ClickPOS")
            // The inner try makes disconnect run on every path, including the early return for a
            // bad status code.
            try {
                cn.outputStream.use { it.write(corp.toByteArray(Charsets.UTF_8)) }
                // Reading the status code after the body is written is what completes the
                // exchange.
                val cod = cn.responseCode
                // errorStream may be null, in which case the text is empty; on a non-2xx code the
                // text is read but only the code reaches the message.
                val raspuns = (if (cod in 200..299) cn.inputStream else cn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (cod !in 200..299) {
                    return@withContext esec(NetError.Kind.SERVER, "ANAF a răspuns cu codul $cod.")
                }
                citeste(raspuns)
            } finally {
                cn.disconnect()
            }
        } catch (e: IOException) {
            // Timeouts and refused connections land here too; without an exception message the
            // text says "fără rețea".
            esec(NetError.Kind.NETWORK, "Nu s-a putut ajunge la ANAF: ${e.message ?: "fără rețea"}", e)
        }
    }

    /**
     * Extrage firma din răspunsul ANAF.
     */
    private fun citeste(corp: String): NetResult<FirmaAnaf> {
        // Any text that is not a JSON object, including an empty body, is reported as an
        // unintelligible reply.
        val raspuns = runCatching { JSONObject(corp) }.getOrNull()
            ?: return esec(NetError.Kind.SERVER, "Răspuns neinteligibil de la ANAF.")
        val gasite = raspuns.optJSONArray("found")
        // The first `found` entry counts only when its date_generale.denumire is non-blank;
        // otherwise it is ignored.
        val gasite0 = gasite?.optJSONObject(0)?.takeIf { it.optJSONObject("date_generale")?.optString("denumire").orEmpty().isNotBlank() }
        // Prima intrare din `found` care are denumire; altfel prima din `notfound`.
        val prima = gasite0
            ?: raspuns.optJSONArray("notfound")?.optJSONObject(0)
            ?: return esec(NetError.Kind.SERVER, "CUI-ul nu a fost găsit la ANAF.")

        // For a `notfound` entry this is normally empty, which sends the flow to the final
        // not-found branch.
        val dg = prima.optJSONObject("date_generale")
        // Stays empty for an active company; set only in the inactive branch below.
        var flag = ""
        return if (dg != null && (dg.optString("denumire") ?: "").isNotBlank()) {
            // When the detailed address object is null, the text `adresa` is split on ", ": part 0
            // is the county, part 1 the city, the rest the street.
            val ad = prima.optJSONObject("adresa_domiciliu_fiscal")
            // Adresa ca text, folosită când câmpurile detaliate lipsesc.
            val adr = dg.optString("adresa")
            // Example: detail county blank and text "JUD. CLUJ, MUN. X, STR. Y" give "JUD. CLUJ",
            // which curata cleans to "CLUJ".
            val judet = curata(ad?.optString("ddenumire_Judet").orEmpty().ifBlank { adr.split(", ").getOrNull(0).orEmpty() })
            val oras = curata(
                when {
                    ad == null -> adr.split(", ").getOrNull(1).orEmpty()
                    // When the county car code is "B", the city becomes "Sector " plus the
                    // locality code, e.g. "Sector 3".
                    ad.optString("dcod_JudetAuto") == "B" -> "Sector " + ad.optString("dcod_Localitate")
                    // Keeps only the text before " Mun.", so "X Mun. Y" becomes "X".
                    ad.optString("ddenumire_Localitate").isNotBlank() -> ad.optString("ddenumire_Localitate").substringBefore(" Mun.")
                    else -> ""
                }.ifBlank { adr.split(", ").getOrNull(1).orEmpty() },
            )
            // Joins street, "NR. n" and details with ", " in Romanian upper case, e.g. "Str.
            // Mare", "5", "" give "STR. MARE, NR. 5"; when that is blank, the text address from
            // its third part onward is used, and a trailing comma is trimmed.
            val strada = ad?.let {
                // A blank number gives null, and filterNotNull removes it so no bare "NR."
                // appears.
                val nr = it.optString("dnumar_Strada").takeIf(String::isNotBlank)?.let { n -> "NR. $n" }
                listOf(ad.optString("ddenumire_Strada"), nr, ad.optString("ddetalii_Adresa"))
                    .filterNotNull()
                    .map(String::trim).filter(String::isNotEmpty)
                    .joinToString(", ")
                    .uppercase(Locale("ro", "RO"))
            }.orEmpty().ifBlank { adr.split(", ").drop(2).joinToString(", ") }.trim().trimEnd(',')

            // Firma inactivă: „radiata" dacă are dată de radiere, altfel „inactiva".
            val inactiv = prima.optJSONObject("stare_inactiv")
            // Only an explicit true marks the firm; a missing object or flag leaves `flag` empty.
            if (inactiv?.optBoolean("statusInactivi") == true) {
                // A non-blank removal date means "radiata", otherwise "inactiva".
                flag = if (inactiv.optString("dataRadiere").isNotBlank()) "radiata" else "inactiva"
            }

            // platitorTva is true only when inregistrare_scop_Tva.scpTVA is literally true; cui is
            // copied as returned, not the digits that were sent.
            val firma = FirmaAnaf(
                nume = dg.optString("denumire").trim(),
                cui = dg.optString("cui"),
                nrRegCom = dg.optString("nrRegCom").trim(),
                judet = judet,
                oras = oras,
                adresa = strada,
                platitorTva = prima.optJSONObject("inregistrare_scop_Tva")?.optBoolean("scpTVA") == true,
                stare = flag,
            )
            NetResult.Success(firma)
        } else {
            // A non-blank name is required for success, so an entry without one is reported as not
            // found.
            esec(NetError.Kind.SERVER, "CUI-ul nu a fost găsit la ANAF.")
        }
    }

    /** Scoate prefixele de județ și municipiu. */
    private fun curata(s: String): String =
        s.trim().removePrefix("JUD. ").removePrefix("Jud. ").removePrefix("MUN. ").removePrefix("Mun. ").trim()

    /**
     * Shared by cauta and citeste so every failure has the same NetError shape.
     */
    private fun esec(kind: NetError.Kind, mesaj: String, cauza: Throwable? = null) =
        NetResult.Failure(NetError(kind, mesaj, cauza))
}
