/*
 * Forwards only the catalogSource of each emitted PosConfig, so a CatalogSource consumer can
 * collect a config stream.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.PosConfig

internal class MapToSourceCollector(private val collector: FlowCollector<CatalogSource>) : FlowCollector<PosConfig> {
    override suspend fun emit(value: PosConfig) {
        collector.emit(value.catalogSource)
    }
}
