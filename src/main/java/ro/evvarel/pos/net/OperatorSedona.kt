package ro.evvarel.pos.net

/** Un operator din Sedona (id + nume). */
data class OperatorSedona(val id: Int, val nume: String)
