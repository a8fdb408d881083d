package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.license.LicenseState

/** Transformă fiecare [LicenseState] în numele clientului licențiat
 *  (șir gol dacă nu există token sau client) și îl trimite mai departe. */
class LicenseClientCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Throws ClassCastException if an emitted value is not a LicenseState; T is unchecked.
        val clientName = (value as LicenseState).token?.client ?: ""
        collector.emit(clientName)
    }
}
