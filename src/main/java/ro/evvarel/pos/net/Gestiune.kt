package ro.evvarel.pos.net

/** O gestiune (id + nume). */
data class Gestiune(val id: Int, val nume: String)
