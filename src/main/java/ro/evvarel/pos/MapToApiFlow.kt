/*
 * Projects a PosConfig flow onto its api settings: collecting it collects the source and emits
 * config.api for every config, repeated values included.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.net.ApiSettings

private class MapToApiFlow(private val source: Flow<PosConfig>) : Flow<ApiSettings> {
    override suspend fun collect(collector: FlowCollector<ApiSettings>) {
        source.collect(MapToApiCollector(collector))
    }
}
