/*
 * Renders a product catalog as a lazy grid of tappable cards, or a centered empty-state message
 * when the list is empty. ProductGrid picks the column layout from the explicit argument or the
 * config density, scrolls back to the top whenever the set or order of product ids changes, and
 * sends each tap back to the caller with the tapped product. ProductCard draws one product: an
 * optional image or colored band, the name, the code, the stock and the price. It can also draw a
 * quantity badge, taken from the cantitati map by product id. PosConfig flags and the compact
 * switch decide which parts appear and how tightly they are spaced.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/** Grup reutilizat: grilă de carduri de produs, cu revenire la început la schimbarea listei și stare goală. */
@Composable
fun ProductGrid(
    products: List<Product>,
    config: PosConfig,
    onProductClick: (Product) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int? = null,
    emptyText: String = "",
    compact: Boolean = false,
    cantitati: Map<String, String> = emptyMap(),
) {
    // The empty state gets the caller's modifier and the function returns early, so no grid and no
    // scroll state are composed while there are no products.
    if (products.isEmpty()) {
        EmptyCatalog(emptyText, modifier)
        return
    }

    // An explicit columns argument overrides the configured density. For example, columns = 3
    // gives three fixed columns whatever gridDensity says.
    val fixedColumns = columns ?: config.gridDensity.columns
    // A zero or negative column count switches to adaptive cells at least 168dp wide, so the
    // column count follows the available width instead of a fixed number.
    val gridCells = if (fixedColumns <= 0) {
        GridCells.Adaptive(168.dp)
    } else {
        GridCells.Fixed(fixedColumns)
    }

    // Compact mode tightens the outer padding (12dp vs 18dp) and the gap between cards (8dp vs
    // 12dp).
    val padding = if (compact) 12.dp else 18.dp
    val spacing = if (compact) 8.dp else 12.dp

    val gridState = rememberLazyGridState()
    // The scroll reset is keyed on the id list rather than on the products themselves. A new list
    // with the same ids in the same order (for example, changed prices) keeps the scroll position,
    // while filtering or reordering changes the ids and triggers the reset.
    val productIds = remember(products) { products.map { it.id } }
    // Când se schimbă lista de produse, grila revine la primul element.
    LaunchedEffect(productIds) {
        // This also runs on first composition, when the grid is already at item 0, so it has no
        // visible effect there.
        gridState.scrollToItem(0)
    }

    LazyVerticalGrid(
        columns = gridCells,
        modifier = modifier.fillMaxWidth(),
        state = gridState,
        contentPadding = PaddingValues(start = padding, top = 4.dp, end = padding, bottom = padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // Keying items by product id keeps each card's identity across reorders. Ids must be
        // unique within the list, because LazyVerticalGrid rejects duplicate keys. All items share
        // one content type.
        items(
            count = products.size,
            key = { products[it].id },
            contentType = { null },
        ) { index ->
            val product = products[index]
            // The badge text is looked up by product id. A product missing from cantitati gets
            // null and shows no badge.
            ProductCard(
                product = product,
                config = config,
                onClick = { onProductClick(product) },
                compact = compact,
                cate = cantitati[product.id],
            )
        }
    }
}

/**
 * Centered icon and message, filling the width the caller's modifier allows.
 */
@Composable
private fun EmptyCatalog(
    text: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.Inventory2,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline,
                modifier = Modifier.size(40.dp),
            )
            // A blank text, including the default empty argument, falls back to the built-in
            // message.
            Text(
                text = text.ifBlank { "Niciun produs de afișat." },
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Card de produs din catalog: imagine sau culoare, cod, stoc și preț. */
@Composable
fun ProductCard(
    product: Product,
    config: PosConfig,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    cate: String? = null,
) {
    // Status colors come from the theme's composition local and are used here only for the
    // low-stock warning.
    val status = LocalPosStatusColors.current

    // Culoarea categoriei, altfel o culoare derivată din colorSeed
    val categoryColor: Color? = culoareDinHex(product.culoareCategorie)
    // The accent color serves both as the band background behind the photo or initials and as the
    // colored border.
    val accentColor = categoryColor ?: tileColor(product.colorSeed)

    // A null result means there is no usable image. In that case the band shows initials and the
    // border stays neutral.
    val photoBitmap = pozaProdus(product.imagine)
    // The colored 2dp border needs both the chenarColorat flag and an actual photo. For example,
    // with chenarColorat on but no image, the card gets the thin 1dp outlineVariant border.
    val cardBorder = when {
        config.chenarColorat && photoBitmap != null -> BorderStroke(2.dp, accentColor)
        else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    }

    // The outer Box wraps the Card so the quantity badge can sit over the card's top-end corner,
    // outside the card's inner padding.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = cardBorder,
        ) {
            Column(
                modifier = Modifier.padding(if (compact) 8.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            ) {
                // Bandă de imagine / culoare
                if (config.showProductImages) {
                    // Clipping comes before the background, so the accent color is drawn with the
                    // rounded 12dp corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (compact) 64.dp else 104.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(accentColor),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (photoBitmap != null) {
                            // Crop fills the whole band and cuts off any overflow, so photos of
                            // any aspect ratio give bands of the same height.
                            Image(
                                bitmap = photoBitmap,
                                contentDescription = null,
                                modifier = Modifier.matchParentSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Text(
                                text = initialsOf(product.name),
                                style = MaterialTheme.typography.titleLarge,
                                color = Color.White,
                            )
                        }
                        // In non-compact mode the code tag overlays the band's top-left corner.
                        // Its 12dp top-start radius matches the band's clipped corner.
                        if (!compact) {
                            product.code?.let { code ->
                                Surface(
                                    modifier = Modifier.align(Alignment.TopStart),
                                    shape = RoundedCornerShape(
                                        topStart = 12.dp,
                                        bottomEnd = 10.dp,
                                    ),
                                    color = MaterialTheme.colorScheme.surface,
                                ) {
                                    Text(
                                        text = code,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontFamily = FontFamily.Monospace,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                    )
                                }
                            }
                        }
                    }
                }

                // With minLines and maxLines both 2, every title takes exactly two lines, so the
                // stock and price rows of cards in one grid row line up.
                Text(
                    text = product.name,
                    style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    minLines = 2,
                )

                // When the band is hidden, the code moves below the name. Non-compact cards
                // therefore show the code once, in one place or the other, and compact cards never
                // show it.
                if (!config.showProductImages && !compact) {
                    product.code?.let { code ->
                        Text(
                            text = code,
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    if (config.showStock && !compact) {
                        // A null stock reads as unlimited. For example, stock 5 gives "5 buc". The
                        // lowStock flag, not the number itself, decides the warning color.
                        val qty = when (val s = product.stock) {
                            null -> "nelimitat"
                            else -> "$s buc"
                        }
                        Text(
                            text = qty,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (product.lowStock) status.warning else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // The empty Spacer keeps SpaceBetween pushing the price to the end edge
                        // when the stock text is hidden.
                        Spacer(Modifier)
                    }
                    // The price is formatted with the configured currency and kept on one line.
                    Text(
                        text = format(product.price, config.currency),
                        style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                }
            }
        }

        // The badge is drawn after the Card inside the Box, so it renders on top. Its 999dp radius
        // makes a pill shape, and the surface-colored ring separates it from the card edge.
        if (cate != null) {
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface),
            ) {
                Text(
                    text = cate,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
    }
}
