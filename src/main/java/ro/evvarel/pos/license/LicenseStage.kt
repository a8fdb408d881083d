package ro.evvarel.pos.license

/** Etapa de viață a licenței. */
enum class LicenseStage {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes any ordinal-based
     * comparison.
     */
    NEACTIVATA,

    ACTIVA,

    EXPIRA_CURAND,

    GRATIE,

    EXPIRATA,

    REVOCATA,

    CEAS_SUSPECT,
}
