/*
 * A header back button, written as a composable function object, that shows an auto-mirrored back
 * arrow and calls onBack when tapped.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Butonul de inapoi din antet. */
private class CategoryListBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The null content description gives the icon no accessibility label of its own.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    }
}
