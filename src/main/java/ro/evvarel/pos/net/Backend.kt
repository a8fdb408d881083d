package ro.evvarel.pos.net

/**
 * Backend-ul de gestiune al unei firme: familia de aplicații care ține
 * stocul şi care-i primeşte bonurile.
 */
enum class Backend {
    /**
     * NECUNOSCUT is also what din returns for any name it does not recognise.
     */
    FACTURIS,
    SEDONA,
    NECUNOSCUT;

    /** Numele afişat în ecrane şi jurnal. */
    val eticheta: String
        get() = when (this) {
            FACTURIS -> "Facturis"
            // din accepts both this full name and the short form.
            SEDONA -> "SedonaRetail"
            NECUNOSCUT -> "necunoscut"
        }

    companion object {
        /**
         * Familia după numele liber, fără spații la capete și fără să conteze
         * literele mari; orice nume nerecunoscut dă NECUNOSCUT.
         */
        fun din(text: String?): Backend = when (text?.trim()?.lowercase()) {
            "facturis" -> FACTURIS
            "sedona", "sedonaretail" -> SEDONA
            else -> NECUNOSCUT
        }
    }
}
