package ro.evvarel.pos.tiparire

import java.util.UUID

/**
 * O lucrare de tipărire, păstrată cu biletul ei ca să poată fi retipărită.
 *
 * @param bilet conținutul propriu-zis al biletului.
 */
data class LucrareTiparire(
    val id: String = UUID.randomUUID().toString(),
    val titlu: String,
    val bilet: Bilet,            // conținutul de tipărit efectiv
    val imprimantaId: String,    // unde se tipărește
    val rezervaId: String? = null,
    val eroare: String? = null,  // de ce a eșuat, dacă a eșuat
)
