/*
 * Renders the order at one lazy-grid index as a tile, highlighted when its id matches the selected
 * order id, and reports taps to the actions.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.OrderTile

@Composable
internal fun LazyGridItemScope.OrdersBoardItem(
    i: Int,
    items: List<Order>,
    config: PosConfig,
    state: PosUiState,
    actions: PosActions,
) {
    // Throws if i falls outside items.
    val order = items[i]
    val selected = order.id == state.selectedOrderId
    // A tap selects this order by its id.
    OrderTile(order, config, selected, { actions.onOrderSelect(order.id) })
}
