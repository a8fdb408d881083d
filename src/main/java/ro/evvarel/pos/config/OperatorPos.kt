package ro.evvarel.pos.config

/**
 * Un cont de lucru pe casa de marcat — echivalentul „operatorului" din POS-urile de tejghea.
 */
data class OperatorPos(
    val nume: String,
    /** Hash salvat „sare$hash"; gol = cont fără parolă. */
    val parolaHash: String = "",
) {
    /** Inițialele pentru avatar: „Maria Ionescu" → "MI", „Ioana" → "I", nume gol → "?". */
    val initiale: String
        get() {
            // Dropping empty pieces leaves nothing for a blank name, which then yields "?".
            val bucati = nume.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // Only the first two words count: "Ana Maria Pop" → "AM".
            val ini = bucati.take(2).joinToString("") { it.first().uppercase() }
            return ini.ifEmpty { "?" }
        }

    val areParola get() = parolaHash.isNotBlank()
}
