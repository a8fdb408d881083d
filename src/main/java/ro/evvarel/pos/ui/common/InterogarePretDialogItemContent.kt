/*
 * Renders one lazy-list row per product index: a result row whose callback marks that product as
 * chosen and clears the text, then a divider.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.Product

internal class InterogarePretDialogItemContent(private val items: List<Product>, private val config: PosConfig, private val ales: MutableState<Product?>, private val text: MutableState<String>) {
    /**
     * The index must be within items, otherwise the list lookup throws.
     */
    @Composable fun Content(scope: LazyItemScope, index: Int) { val product = items[index]
                        // Keyed on product, so recompositions reuse one callback until the row's
                        // product changes.
                        val onSelect: () -> Unit = remember(product) { InterogarePretDialogSelectAction(product, ales, text) }
                        RandRezultat(product, config, onSelect)
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                  }
}
