/*
 * Draws a clickable card for one order, in one of two layouts chosen by order.isFree. Free orders
 * get a transparent outlined card showing only the label and seat count, and the composable
 * returns early. All other orders get a surface card with a status badge, people and minutes,
 * staff and the subtotal. The badge text and colors come from stateStyle, which reads the Material
 * color scheme and the LocalPosStatusColors composition local. The caller supplies the selection
 * flag and click handler, and only the non-free layout shows selection.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * Maps an order state to a triple of (badge label, container color, content color) for
 * StatusBadge.
 */
@Composable
private fun stateStyle(state: OrderState): Triple<String, androidx.compose.ui.graphics.Color, androidx.compose.ui.graphics.Color> {
    // FREE and TO_PAY use these custom status colors, while OPEN, SENT_TO_KITCHEN and LATE share
    // the Material error container pair.
    val status = LocalPosStatusColors.current
    val scheme = MaterialTheme.colorScheme
    // The when is the return value and has no else branch, so adding an OrderState entry fails to
    // compile until it gets a branch here.
    return when (state) {
        OrderState.FREE -> Triple("liberă", status.successContainer, status.onSuccessContainer)
        OrderState.OPEN -> Triple("ocupată", scheme.errorContainer, scheme.onErrorContainer)
        OrderState.SENT_TO_KITCHEN -> Triple("trimis la bucătărie", scheme.errorContainer, scheme.onErrorContainer)
        OrderState.TO_PAY -> Triple("de plată", status.warningContainer, status.onWarningContainer)
        OrderState.LATE -> Triple("întârziat", scheme.errorContainer, scheme.onErrorContainer)
    }
}

@Composable
fun OrderTile(
    order: Order,
    config: PosConfig,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This runs for free orders too, although only the non-free layout uses the result.
    val (stateLabel, stateContainer, stateOnContainer) = stateStyle(order.state)
    // Both layouts share this minimum height and corner shape.
    val minHeight = 126.dp
    val shape = RoundedCornerShape(16.dp)

    // The free layout passes only onClick through, so the selected flag has no visible effect on
    // free tiles.
    if (order.isFree) {
        Card(
            onClick = onClick,
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minHeight),
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = androidx.compose.ui.graphics.Color.Transparent,
            ),
            elevation = CardDefaults.cardElevation(0.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        order.label,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The seat count is shown next to a fixed free label, independent of the badge
                    // text from stateStyle.
                    Text(
                        "${order.seats} locuri · liberă",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // This return keeps the non-free card below from also being emitted for a free order.
        return
    }

    // The card has no elevation, so only the border marks selection. It is 2dp in the primary
    // color when selected and 1dp in outlineVariant otherwise.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minHeight),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pushes the label to the start and the badge to the end of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(order.label, style = MaterialTheme.typography.titleMedium)
                StatusBadge(stateLabel, stateContainer, stateOnContainer)
            }
            // For example, an order with 4 seats opened 25 minutes ago reads "4 pers · 25 min".
            Text(
                "${order.seats} pers · ${order.openedMinutesAgo} min",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                order.staff,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The subtotal is formatted with the currency from the passed PosConfig rather than
            // any currency stored on the order.
            Text(
                order.subtotal.format(config.currency),
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
