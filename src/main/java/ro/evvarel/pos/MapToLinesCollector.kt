/*
 * Turns a stream of UI states into a stream of cart lines by forwarding each state's lines list.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.data.CartLine

private class MapToLinesCollector(private val collector: FlowCollector<List<CartLine>>) : FlowCollector<PosUiState> {
    override suspend fun emit(value: PosUiState) {
        collector.emit(value.lines)
    }
}
