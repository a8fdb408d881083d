/*
 * Wraps a back-arrow icon button as a callable composable, and tapping it runs the supplied onBack
 * callback. The auto-mirrored icon flips in right-to-left layouts.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ProductListScreenBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi")
        }
    }
}
