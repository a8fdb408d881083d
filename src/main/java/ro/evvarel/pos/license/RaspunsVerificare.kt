package ro.evvarel.pos.license

/** Răspunsul serverului la o verificare. */
data class RaspunsVerificare(
    val stare: String,
    val token: String?,
    val oraServer: Long,
    val mesaj: String,
)
