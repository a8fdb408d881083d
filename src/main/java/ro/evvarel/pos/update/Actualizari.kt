package ro.evvarel.pos.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Actualizarea din aplicație (fără Play Store).
 *
 *  1) aplicația citește de la `MANIFEST_URL` un manifest JSON (versiunea publicată + unde
 *     e APK-ul + mărimea + amprenta SHA-256);
 *  2) APK-ul se descarcă în cacheDir/actualizari, i se verifică SHA-256 și pachetul;
 *  3) APK-ul se predă instalatorului Android prin FileProvider.
 *
 * Toate conexiunile se construiesc într-o singură funcție (`deschide`), cu `useCaches=false`.
 */
object Actualizari {

    /** Manifestul JSON cu ultima versiune publicată. */
    const val MANIFEST_URL = "https://actualizari.example/pos/update/pos-android.json"

    /** Adresa de la care se citește manifestul; implicit [MANIFEST_URL], o setare o poate îndrepta spre alt server. */
    var adresaManifest: String = MANIFEST_URL

    /**
     * versionCode derivat din versionName („1.2.03" → 1, 2, 3 → 10203).
     *
     * null dacă versiunea nu e formată din exact trei numere.
     */
    fun codDin(versiune: String): Long? {
        val articole = versiune.trim().split('.')
        val cifre = articole.map { it.toLongOrNull() ?: return null }
        if (cifre.size != 3) return null
        val (major, minor, patch) = cifre
        return major * 10_000L + minor * 100L + patch
    }

    /** Codul versiunii instalate — longVersionCode pe API 28+, versionCode pe versiunile mai vechi; 0 la eroare. */
    fun codInstalat(context: Context): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    } catch (_: Throwable) { 0L }

    /** Versiunea descrisă de manifest. */
    data class Versiune(
        val versiune: String,
        val cod: Long,
        val url: String,
        val marime: Long?,
        val data: String?,
        val sha256: String?,
        val note: String?,
    )

    /** Citește manifestul. Aruncă [IOException] cu mesaj pentru user. */
    suspend fun ultima(): Versiune = withContext(Dispatchers.IO) {
        // `t=` ocolește eventualele cache-uri intermediare.
        val conexiune = deschide("$adresaManifest?t=${System.currentTimeMillis()}")
        try {
            if (conexiune.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Serverul de actualizări a răspuns cu codul ${conexiune.responseCode}.")
            }
            val json = conexiune.inputStream.bufferedReader().use { it.readText() }
            val m = try { JSONObject(json) } catch (_: JSONException) {
                throw IOException("Răspunsul serverului de actualizări nu e valid.")
            }
            try {
                val versiune = m.optString("versiune").trim()
                val url = m.optString("url").trim()
                // APK-ul se descarcă doar peste https.
                if (!url.startsWith("https://", ignoreCase = true)) {
                    throw IOException("Adresa versiunii noi nu e sigură (lipsește https).")
                }
                Versiune(
                    versiune = versiune,
                    cod = m.optLong("versionCode", 0L).takeIf { it > 0 }
                        ?: codDin(versiune)
                        ?: throw IOException("Versiunea de pe server („$versiune”) nu are forma 1.2.03."),
                    url = url,
                    marime = m.optLong("marime", 0L).takeIf { it > 0 },
                    data = m.optString("data").takeIf { it.isNotBlank() },
                    sha256 = m.optString("sha256").trim().lowercase()
                        .takeIf { it.length == 64 },
                    note = m.optString("note").takeIf { it.isNotBlank() },
                )
            } catch (e: JSONException) {
                throw IOException("Răspunsul serverului de actualizări nu e valid.")
            }
        } finally { conexiune.disconnect() }
    }

    /**
     * Descarcă APK-ul și îl verifică. Aruncă [IOException] dacă SHA-256 nu se potrivește sau
     * pachetul descărcat nu e o versiune 1ClickPOS.
     */
    suspend fun descarca(
        context: Context,
        v: Versiune,
        progres: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val director = File(context.cacheDir, "actualizari").apply { mkdirs() }
        director.listFiles()?.forEach { it.delete() }   // nu ținem niciodată două versiuni

        val fisier = File(director, "1ClickPOS-${v.versiune}.apk")
        val digest = MessageDigest.getInstance("SHA-256")

        // Timp de citire mai lung decât pentru manifest: APK-ul e mult mai mare.
        val conexiune = deschide(v.url, citireMs = 30_000)
        try {
            if (conexiune.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Descărcarea a eșuat (cod ${conexiune.responseCode}).")
            }
            val total = conexiune.contentLengthLong.takeIf { it > 0 } ?: v.marime ?: -1L
            var descarcat = 0L
            conexiune.inputStream.use { din ->
                fisier.outputStream().use { afara ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = din.read(buffer)
                        if (n < 0) break
                        afara.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        descarcat += n
                        if (total > 0) progres((descarcat.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        } finally { conexiune.disconnect() }

        // Verificarea de integritate, când manifestul publică amprenta.
        if (v.sha256 != null) {
            val amprenta = digest.digest().joinToString("") { "%02x".format(it) }
            if (amprenta != v.sha256) {
                fisier.delete()
                throw IOException("Fișierul descărcat nu se potrivește cu cel publicat. Încearcă din nou.")
            }
        }

        // Pachetul descărcat trebuie să fie chiar aplicația aceasta.
        val info = context.packageManager.getPackageArchiveInfo(fisier.path, 0)
        if (info?.packageName != context.packageName) {
            fisier.delete()
            throw IOException("Fișierul descărcat nu e o versiune 1ClickPOS.")
        }
        fisier
    }

    /**
     * Predă APK-ul instalatorului Android. Pe API 26+ necesită permisiunea „instalează din
     * această sursă” pentru aplicație — dacă nu e acordată, se deschide ecranul de setări
     * și se returnează false.
     *
     * Returnează true dacă instalatorul a fost pornit.
     */
    fun instaleaza(context: Context, apk: File): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return false
        }

        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fisiere", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }

    /**
     * Singura construire a conexiunilor pentru actualizare, mereu cu `useCaches = false`.
     */
    private fun deschide(adresa: String, citireMs: Int = 10_000): HttpURLConnection =
        (URL(adresa).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout    = citireMs   // expiră și pentru fiecare read(), NU doar la conexiune
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "1ClickPOS-Android")
        }
}
