/*
 * Reads the JSON text of a pairing QR code into a server URL, token and store, and returns null
 * for anything it rejects.
 */
package ro.evvarel.pos.net

import org.json.JSONObject

/** Conținutul codului QR de împerechere: URL-ul serverului, tokenul și magazinul. */
data class PairingPayload(val url: String, val token: String, val store: String) {
    companion object {
        private const val TYPE = "pos-api"

        fun parse(raw: String): PairingPayload? { return try {
            val obj = JSONObject(raw.trim())
            // The t field must equal pos-api; a missing field reads as an empty string through
            // optString, so token and store may be empty.
            if (obj.optString("t") != TYPE) return null
            val url = obj.optString("url").trimEnd('/')
            if (url.isBlank()) return null
            PairingPayload(url, obj.optString("token"), obj.optString("store"))
        } catch (e: Exception) {
            null
        } }
    }
}
