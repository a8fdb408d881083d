/*
 * Draws a persistent side navigation as a fixed-width Material 3 rail. Top to bottom, its column
 * holds the category items, an optional block of favorites, a flexible gap, an optional till-state
 * button and the operator button. The composable keeps no state of its own: selectedIndex and
 * favoritaActiva alone decide which category and which favorite look selected. Every tap is only
 * reported upward through onSelect, onFavorita, onCasa or onOperator, so the caller must update
 * those inputs for the highlight to move. The bottom buttons stay low because a weighted box takes
 * all leftover height.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Lățimea fixă a rail-ului. */
private val LATIME = 88.dp

/**
 * Navigation rail persistent: categoriile din [items], apoi (dacă există) lista de
 * [favorite] sub un divider, iar la fundul rail-ului butonul stării casei (dacă
 * [stareCasa] nu e `null`) și butonul operatorului cu [initials].
 */
@Composable
public fun PosNavRail(
    items: List<RailItem>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    initials: String = "",
    onOperator: () -> Unit = {},
    stareCasa: StareCasaRail? = null,
    onCasa: () -> Unit = {},
    favorite: List<FavoritaRail> = emptyList(),
    favoritaActiva: String = "",
    onFavorita: (String) -> Unit = {},
) {
    // A category is highlighted only when its index equals selectedIndex, so a value outside 0
    // until items.size leaves none highlighted; onSelect receives the item's position in items.
    // The content lambda runs in a column scope, which is what makes Modifier.weight usable
    // further down.
    NavigationRail(
        modifier = modifier.width(LATIME),
        containerColor = MaterialTheme.colorScheme.surface,
        header = { Spacer(modifier = Modifier.height(14.dp)) },
        content = {
            items.forEachIndexed { index, item ->
                NavigationRailItem(
                    selected = index == selectedIndex,
                    onClick = { onSelect(index) },
                    colors = NavigationRailItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                    icon = { Icon(imageVector = item.icon, contentDescription = item.label) },
                    label = {
                        Text(
                            text = item.label,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }

            // Favoritele apar sub categorii, separate prin divider-e.
            if (favorite.isNotEmpty()) {
                // The 14dp gap and the leading divider are emitted only when there is at least one
                // favorite, so an empty list adds nothing between the categories and the bottom
                // buttons.
                Spacer(modifier = Modifier.height(14.dp))
                HorizontalDivider(
                    modifier = Modifier
                        .padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // Each favorite is followed by its own divider, so n favorites produce n + 1
                // dividers in total; for example, three favorites are framed by four lines.
                favorite.forEach { fav ->
                    val isActive = fav.id == favoritaActiva
                    val shape = RoundedCornerShape(16.dp)
                    // Active state is plain id equality, so two entries sharing the id in
                    // favoritaActiva are both highlighted. A tap passes the id, not the position,
                    // to onFavorita. The name is cut to one line with an ellipsis.
                    Surface(
                        onClick = { onFavorita(fav.id) },
                        shape = shape,
                        color = if (isActive) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            Color.Transparent
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        content = {
                            Text(
                                text = fav.nume,
                                modifier = Modifier.padding(6.dp),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Spațiu flexibil: împinge butoanele casei și operatorului la fundul rail-ului.
            Box(modifier = Modifier.weight(1f))

            if (stareCasa != null) {
                // Shown only when stareCasa is non-null, with its background taken from
                // stareCasa.fundal(). A 999dp corner radius on a 40dp square is scaled down to
                // fit, so the button draws as a circle.
                Surface(
                    onClick = onCasa,
                    shape = RoundedCornerShape(999.dp),
                    color = stareCasa.fundal(),
                    modifier = Modifier
                        .padding(bottom = 10.dp)
                        .size(40.dp),
                    content = {
                        Box(contentAlignment = Alignment.Center) {
                            // With a null content description, screen readers get no label for
                            // this button from this code.
                            Icon(
                                imageVector = stareCasa.icon,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    },
                )
            }

            val buttonShape = RoundedCornerShape(999.dp)
            val buttonContainer = if (initials.isBlank()) {
                // Blank initials, including whitespace-only text, use surfaceVariant, while any
                // visible text such as "AB" gets primaryContainer; the initials are displayed as
                // given in both cases.
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.primaryContainer
            }
            Surface(
                onClick = onOperator,
                shape = buttonShape,
                color = buttonContainer,
                modifier = Modifier
                    .padding(bottom = 14.dp)
                    .size(40.dp),
                content = {
                    Text(
                        text = initials,
                        style = MaterialTheme.typography.labelSmall,
                    )
                },
            )
        },
    )
}
