/*
 * Holds one sales count per day and product; defaults allow no-argument construction.
 */
package ro.evvarel.pos.data.local

data class StatisticaVanzareRow(
    val zi: String = "",
    val idProdus: String = "",
    val vanzari: Int = 0
)
