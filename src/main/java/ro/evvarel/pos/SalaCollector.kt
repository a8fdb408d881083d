/*
 * Stores each emitted PlanSala in the UI state's planSala field, replacing the previous value
 * through update on the state flow.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ro.evvarel.pos.data.sala.PlanSala

private class SalaCollector(private val model: PosViewModel) : FlowCollector<PlanSala> {
    override suspend fun emit(planSala: PlanSala) {
        model._ui.update { it.copy(planSala = planSala) }
    }
}
