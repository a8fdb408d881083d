/*
 * Immutable snapshot of license data: an optional token, the key, the server URL and three Long
 * values.
 */
package ro.evvarel.pos.license

data class LicenseState(
    val token: LicenseToken?,
    val cheie: String,
    val serverUrl: String,
    val ultimaVerificare: Long,
    val oraMaxima: Long,
    val revocataLa: Long,
)
