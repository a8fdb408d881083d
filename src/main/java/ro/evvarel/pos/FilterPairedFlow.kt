/*
 * Wraps a settings flow so that collecting it collects the source through FilterPairedCollector,
 * passing on only paired settings.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.net.ApiSettings

private class FilterPairedFlow(private val source: Flow<ApiSettings>) : Flow<ApiSettings> {
    override suspend fun collect(collector: FlowCollector<ApiSettings>) {
        // Each collect starts its own collection of the source.
        source.collect(FilterPairedCollector(collector))
    }
}
