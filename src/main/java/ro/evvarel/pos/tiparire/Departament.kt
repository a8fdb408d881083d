/*
 * Department record with a random eight-character id, a name and two optional printer id strings.
 */
package ro.evvarel.pos.tiparire

import java.util.UUID

data class Departament(
    val id: String = UUID.randomUUID().toString().take(8),
    val nume: String = "",
    val imprimantaId: String? = null,
    val rezervaId: String? = null
)
