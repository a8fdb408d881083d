/*
 * Renders a status text on one line in the theme's medium label style, padded 10 dp sideways and 6
 * dp vertically; longer text is cut, not wrapped.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Etichetă de stare pentru o masă.
 */
@Composable
fun EtichetaStareMasaContent(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}
