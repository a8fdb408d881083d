package ro.evvarel.pos.data

import ro.evvarel.pos.core.Money

/**
 * Bacșișul / tip — suma ridicată de la CLIENT peste bon (ex. 3 lei). Nu este un produs
 * vândut, deci e separat.
 */
data class Bacsis(
    val procent: Double = 0.0, // alternativ, ca procent din consumație
    val suma: Money = Money.ZERO
) {
    /**
     * A fixed sum above zero wins over the percentage; otherwise e.g. 5% of 10000 bani = 500.
     */
    fun valoare(consumatie: Money): Money = if (suma > Money.ZERO) suma else consumatie.percent(procent)
}
