/*
 * Adapts an ApiSettings collector to accept PosConfig values, forwarding only each config's api
 * part downstream.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.net.ApiSettings

internal class MapToApiCollector(private val collector: FlowCollector<ApiSettings>) : FlowCollector<PosConfig> {
    override suspend fun emit(value: PosConfig) {
        collector.emit(value.api)
    }
}
