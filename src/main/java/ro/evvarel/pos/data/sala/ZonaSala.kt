package ro.evvarel.pos.data.sala

/** O zonă a sălii cu obiectele ei – mesele sunt `obiecte` cu
 *  [ObiectSala.esteMasa] = true. `culoare` e opțională (text); implicit gol. */
data class ZonaSala(
    val id: String,
    val nume: String,
    val obiecte: List<ObiectSala> = emptyList(),
    val culoare: String = ""
) {
    /** Mesele din zonă (obiectele cu `esteMasa`). */
    val mese: List<ObiectSala> get() = obiecte.filter { it.esteMasa }
}
