package ro.evvarel.pos.license

/** Starea afișată pe ecranul de licență. */
data class LicenseUi(
    val faza: LicenseStage = LicenseStage.NEACTIVATA,
    val client: String = "",
    val cheie: String = "",
    val tip: String = LicenseToken.TIP_FULL,
    val expiraLaMs: Long = 0L,
    val zileRamase: Long = 0L,
    val ultimaVerificare: Long = 0L,
    val serverUrl: String = "https://licenses.example",
    val amprenta: String = "",
    val ocupat: Boolean = false,
    val mesaj: String? = null,
) {
    /**
     * Selling stays allowed in GRATIE while administration does not; any stage not listed here
     * blocks selling.
     */
    val poateVinde: Boolean get() = faza == LicenseStage.ACTIVA ||
        faza == LicenseStage.EXPIRA_CURAND || faza == LicenseStage.CEAS_SUSPECT ||
        faza == LicenseStage.GRATIE

    /** Poate modifica datele — blocat în gratie. */
    val poateAdministra: Boolean get() = faza == LicenseStage.ACTIVA ||
        faza == LicenseStage.EXPIRA_CURAND || faza == LicenseStage.CEAS_SUSPECT

    /** Licență full — doar cât timp se poate administra (deci nu în gratie). */
    val eFull: Boolean get() = tip == LicenseToken.TIP_FULL && poateAdministra

    /** Gestiune — doar licența full. */
    val poateGestiune: Boolean get() = eFull

    /** Alegere layout — doar licența full. */
    val poateAlegeLayout: Boolean get() = eFull

    /**
     * Any tip other than "full", including an unknown value, is labelled Standard.
     */
    val etichetaTip: String get() = if (tip == LicenseToken.TIP_FULL) "Full" else "Standard"

    /** Fazele pentru care se afișează un avertisment. */
    val areAvertisment: Boolean get() = faza == LicenseStage.EXPIRA_CURAND ||
        faza == LicenseStage.GRATIE || faza == LicenseStage.CEAS_SUSPECT
}
