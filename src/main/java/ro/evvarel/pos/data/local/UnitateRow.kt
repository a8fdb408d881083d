/*
 * Holds a unit row with a numeric id and two text codes, all defaulting empty.
 */
package ro.evvarel.pos.data.local

data class UnitateRow(
    val id: Long = 0,
    val um: String = "",
    val umEFactura: String = ""
)
