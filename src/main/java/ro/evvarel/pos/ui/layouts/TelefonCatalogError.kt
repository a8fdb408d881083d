/*
 * Shows a padded one-line message saying that the given code is not in the catalog, with colour
 * and text style taken from the theme.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Mesaj pentru codul negasit in catalog; culori din tokenurile temei.
 */
@Composable
internal fun TelefonCatalogError(cod: String) {
    // Only the text colour is set here and no error-container background is drawn, so the
    // surrounding surface provides the backdrop.
    Text(
        text = "Codul $cod nu e în catalog.",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
}
