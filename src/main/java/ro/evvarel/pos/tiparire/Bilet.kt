/*
 * Immutable wrapper around an ordered list of rows, produced by BiletBuilder.build.
 */
package ro.evvarel.pos.tiparire

data class Bilet(val randuri: List<Rand>)
