/*
 * Exposes a PosConfig flow as a flow of catalog sources; each config emission, even with an
 * unchanged source, is emitted downstream through MapToSourceCollector.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.PosConfig

private class MapToSourceFlow(private val source: Flow<PosConfig>) : Flow<CatalogSource> {
    override suspend fun collect(collector: FlowCollector<CatalogSource>) {
        source.collect(MapToSourceCollector(collector))
    }
}
