package ro.evvarel.pos.data.sala

/** Un obiect de pe planul sălii: masă, perete, ușă, scară, suprafață, text. */
data class ObiectSala(
    val id: String,
    val fel: FelObiect,
    val x: Int, val y: Int, val w: Int, val h: Int,
    val rot: Int = 0,
    val forma: FormaMasa = FormaMasa.PATRATA,
    val numar: Int = 0,
    val scaune: Int = 0,
    val text: String = ""
) {
    /**
     * Computed from fel on each read, so copy() keeps it consistent and equals/hashCode ignore it.
     */
    val esteMasa: Boolean get() = fel == FelObiect.MASA
}
