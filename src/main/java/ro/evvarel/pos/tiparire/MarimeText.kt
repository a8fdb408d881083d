package ro.evvarel.pos.tiparire

/**
 * Dimensiunea textului pe bilet, cu factorul de scară față de fontul de bază.
 */
enum class MarimeText(val titlu: String, val scala: Float) {
    /**
     * Factors scale the base font, e.g. MARE draws text at 1.6×.
     */
    NORMAL("Normal", 1f),
    MEDIU("Mediu", 1.3f),
    MARE("Mare", 1.6f),
    FOARTE_MARE("Foarte mare", 2f),
}
