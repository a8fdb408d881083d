/*
 * Adapts a flow of PosUiState into a flow of cart-line lists: each upstream state is passed on as
 * its lines, with no filtering and no deduplication.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.data.CartLine

/** Wrapper peste `Flow<PosUiState>` care emite doar liniile din coș. */
class CartLinesFlow(private val upstream: Flow<PosUiState>) : Flow<List<CartLine>> {
    override suspend fun collect(collector: FlowCollector<List<CartLine>>) {
        upstream.collect(object : FlowCollector<PosUiState> {
            override suspend fun emit(value: PosUiState) {
                collector.emit(value.lines)
            }
        })
    }
}
