package ro.evvarel.pos.net

/**
 * Setările de conectare la API.
 */
data class ApiSettings(
    val baseUrl: String = "",
    val token: String = "",
    val store: String = "",
    /** Numele casei cu care s-a făcut pairing-ul (register_name). */
    val registerName: String = "",
    val idFirma: Int = 0,
    val numeFirma: String = "",
    val idGestiune: Int = 0,
    val numeGestiune: String = "",
) {
    /** Ce trebuie ca aplicația să meargă online în principiu. */
    val configured: Boolean get() = baseUrl.isNotBlank()

    /** Pairing-ul e complet doar când, pe lângă adresă, există și numele casei. */
    val paired: Boolean get() = configured && registerName.isNotBlank()
}
