/*
 * Immutable record of an integer id, a name and a boolean flag.
 */
package ro.evvarel.pos.net

data class SesiuneOperator(val id: Int, val nume: String, val vindeFaraStoc: Boolean)
