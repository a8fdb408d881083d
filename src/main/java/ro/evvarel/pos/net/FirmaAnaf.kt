/*
 * Holds a company's registry details; areProbleme is true whenever stare is non-blank.
 */
package ro.evvarel.pos.net

data class FirmaAnaf(
    val nume: String,
    val cui: String,
    val nrRegCom: String,
    val judet: String,
    val oras: String,
    val adresa: String,
    val platitorTva: Boolean,
    val stare: String,
) {
    val areProbleme: Boolean get() = stare.isNotBlank()
}
