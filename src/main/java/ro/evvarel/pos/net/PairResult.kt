/*
 * Holds a register name and a store as plain text.
 */
package ro.evvarel.pos.net

data class PairResult(val registerName: String, val store: String)
