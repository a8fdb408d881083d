package ro.evvarel.pos.config

/** Cum se calculează o taxă configurabilă din setări. */
enum class ModTaxa(val titlu: String) {
    /**
     * FIX adds a set amount, while PROCENT scales with the base.
     */
    FIX("Sumă fixă"),
    PROCENT("Procent"),
}
