/*
 * Idle carries nothing; Lucreaza holds ce while running, and Reusita and Esuata each hold a final
 * mesaj.
 */
package ro.evvarel.pos

/** Rezultatul ultimei operații de casă. */
sealed interface OperatieCasaState {
    data object Idle : OperatieCasaState
    data class Lucreaza(val ce: String) : OperatieCasaState
    data class Reusita(val mesaj: String) : OperatieCasaState
    data class Esuata(val mesaj: String) : OperatieCasaState
}
