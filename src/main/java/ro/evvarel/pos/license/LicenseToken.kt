package ro.evvarel.pos.license

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Tokenul ECDSA (compact „L1.<payload>.<firma>”) semnat de server.
 * Payload-ul este JSON: {lic, dev, cust, tip, iat, exp}. Semnătura acoperă
 * exact textul payload-ului primit.
 *
 * Cheia publică a serverului e fixată AICI: doar cine deține cheia
 * privată pereche poate emite tokenuri pe care această aplicație le acceptă.
 */
data class LicenseToken(
    val brut: String,
    val licenta: String,
    /** Legare de dispozitiv. */
    val dispozitiv: String,
    val client: String,
    /** "standard" | "full". */
    val tip: String,
    /** Secunde Unix. */
    val emisLa: Long,
    val expiraLa: Long,
) {
    /**
     * Seconds to milliseconds, e.g. 1700000000 gives 1700000000000.
     */
    val expiraLaMs: Long get() = expiraLa * 1000L

    companion object {
        /** Cheia publică EC a serverului (X.509/SubjectPublicKeyInfo, base64). */
        const val CHEIE_PUBLICA_SERVER =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6Hpk8/karVne/3Fl5EXJTC5NO/ru14nxIkT6E/77ig4+byB3n6COhVx2orRJANHLCpIFpXsKbgcehZxXBhAl5w=="

        const val TIP_STANDARD = "standard"
        const val TIP_FULL = "full"

        /** Verifică semnătura (cheie EC fixată) și decodează payload; null = token invalid. */
        fun verificaSiCiteste(token: String): LicenseToken? = runCatching {
            val parti = token.split('.')
            // Only the three-part form with prefix L1 is accepted; any other shape is rejected
            // before any key work.
            if (parti.size != 3 || parti[0] != "L1") return null
            // The signature covers the base64url payload text exactly as received, not the decoded
            // JSON, so these bytes must not be re-encoded.
            val payloadBytes = parti[1].toByteArray(Charsets.US_ASCII)

            val verificator = Signature.getInstance("SHA256withECDSA")
            verificator.initVerify(
                KeyFactory.getInstance("EC").generatePublic(
                    X509EncodedKeySpec(Base64.decode(CHEIE_PUBLICA_SERVER, Base64.NO_WRAP))
                )
            )
            verificator.update(payloadBytes)
            // JSON is decoded only after this check passes, so every field comes from signed
            // content.
            if (!verificator.verify(b64url(parti[2]))) return null

            val json = JSONObject(String(b64url(parti[1]), Charsets.UTF_8))
            LicenseToken(
                brut = token,
                licenta = json.getString("lic"),
                dispozitiv = json.getString("dev"),
                client = json.optString("cust"),
                tip = json.optString("tip").ifBlank { TIP_FULL }, // token fără tip = full
                emisLa = json.getLong("iat"),
                expiraLa = json.getLong("exp"),
            )
        }.getOrNull()

        /** Base64url fără padding → octeți. */
        private fun b64url(s: String): ByteArray =
            Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
