/*
 * Pairs a product id with its sales count; unlike similar rows, both are required.
 */
package ro.evvarel.pos.data.local

data class VanzariProdus(val idProdus: String, val vanzari: Int)
