/*
 * Shows a discount percent, formatted by formatPercent in titleMedium style, as an extension meant
 * to be placed inside a Row.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ro.evvarel.pos.config.formatPercent

@Composable
internal fun RowScope.DiscountPercentLabel(procent: Double) {
    Text(formatPercent(procent), style = MaterialTheme.typography.titleMedium)
}
