/*
 * Shows AlegereCuloare for a caller-owned colour string, mapping blank text to no choice.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// ── Culoarea ──────────────────────────────────────────────────────────────────

internal class ColorSection(
    private val culoare: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null choice is stored as an empty string, so the state never holds null.
        AlegereCuloare(aleasa = culoare.value.ifBlank { null }, onAlege = { culoare.value = it ?: "" })
    }
}
