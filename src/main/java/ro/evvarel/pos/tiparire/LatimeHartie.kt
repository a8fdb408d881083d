package ro.evvarel.pos.tiparire

/**
 * Lățimea hârtiei termice: de ea depind câte coloane de text încap pe rând
 * și lățimea rasterului biletului.
 */
enum class LatimeHartie(
    val titlu: String,
    /** Lățimea rasterului trimis la imprimantă, în puncte pe rând de tipărire. */
    val puncte: Int,
    /** Numărul de caractere pe rând la scară 1. */
    val coloane: Int,
) {
    /**
     * Both widths give 12 dots per column at scale 1: 384/32 and 576/48.
     */
    MM58(titlu = "58 mm", puncte = 384, coloane = 32),
    MM80(titlu = "80 mm", puncte = 576, coloane = 48),
}
