/*
 * Copies each emitted map of String keys to Int counts into the UI state's vanzari field, leaving
 * the rest of the state unchanged.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class MapCollector(private val model: PosViewModel) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(counts: Map<String, Int>) {
        model._ui.update { it.copy(vanzari = counts) }
    }
}
