/*
 * Forwards an ApiSettings value to the wrapped collector only when its paired flag is true, and
 * silently drops unpaired settings.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.net.ApiSettings

internal class FilterPairedCollector(private val collector: FlowCollector<ApiSettings>) : FlowCollector<ApiSettings> {
    override suspend fun emit(settings: ApiSettings) {
        if (settings.paired) collector.emit(settings)
    }
}
