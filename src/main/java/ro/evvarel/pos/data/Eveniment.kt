package ro.evvarel.pos.data

/**
 * Un eveniment al jurnalului. `bon` e numărul bonului asociat sau 0.
 */
data class Eveniment(
    val laMs: Long,
    val tip: TipEveniment,
    val descriere: String,
    val sumaMinor: Long = 0,
    val bon: Int = 0,
)
