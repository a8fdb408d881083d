/*
 * Shows the pane title with an item count derived from the size of the product list.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.runtime.Composable
import ro.evvarel.pos.data.local.ProdusRow

internal class ProductListScreenTitle(
    private val produse: List<ProdusRow>,
) {
    @Composable
    operator fun invoke() {
        PaneTitle("Produse", articole(produse.size))
    }
}
