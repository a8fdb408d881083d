package ro.evvarel.pos.config

/** Unde se aplică reducerea din coș. */
enum class AplicareDiscount(val titlu: String) {
    /**
     * Stored by name in discount JSON; an unknown or missing name decodes as BON.
     */
    BON("Tot bonul"),
    CATEGORIE("O categorie"),
    PRODUSE("Produse alese"),
}
