/*
 * Loads the sale catalog into the model, from local storage or from the catalog repository,
 * depending on the given source.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.combine
import ro.evvarel.pos.config.CatalogSource

internal class LoadCatalogAction(private val model: PosViewModel) {
    suspend operator fun invoke(source: CatalogSource) {
        // The catalog is emptied before either branch runs, so no products from an earlier load
        // remain while the new one is fetched.
        model.applyCatalog(emptyList())
        if (source == CatalogSource.LOCAL) {
            // Combine waits until both flows have emitted once, then replaces the catalog on every
            // new pair; this suspends while they stay active.
            combine(
                model.localCatalog.catalogPentruVanzare(model.config.value),
                model.localCatalog.categoriiPentruVanzare(),
            ) { produse, categorii -> produse to categorii }
                .collect { (produse, categorii) -> model.applyCatalog(produse, categorii) }
        } else {
            model.applyCatalog(model.catalogRepository.load())
        }
    }
}
