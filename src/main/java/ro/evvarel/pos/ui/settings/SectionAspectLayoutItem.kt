/*
 * Renders the layout settings card as one radio row per PosLayout entry, reading the current
 * choice from config and reporting a pick to onChange. When layoutLiber is false, a license notice
 * comes first and every entry except CLASSIC_GRID is disabled and greyed out.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosLayout

/**
 * The radio state follows the config value this instance was built with, since it is a plain
 * constructor property.
 */
internal class SectionAspectLayoutItem(
    private val layoutLiber: Boolean,
    private val config: PosConfig,
    private val onChange: (((PosConfig) -> PosConfig) -> Unit),
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsCard(title = "Layout") {
            // The notice appears once above the list, not per row.
            if (!layoutLiber) {
                Text(
                    "Licența Standard lucrează pe grila clasică. Celelalte layout-uri sunt cuprinse în licența Full.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            PosLayout.entries.forEach { layout ->
                // Without a free layout choice only the classic grid can be selected.
                val disponibil = layoutLiber || layout == PosLayout.CLASSIC_GRID
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // onClick hands onChange a function instead of a finished config, so the
                    // caller applies it to whatever config it currently holds. For example,
                    // picking CLASSIC_GRID yields a copy with only layout changed. Disabled
                    // buttons never fire onClick.
                    RadioButton(
                        selected = config.layout == layout,
                        onClick = { onChange { it.copy(layout = layout) } },
                        enabled = disponibil,
                    )
                    Column(Modifier.padding(start = 8.dp, top = 10.dp)) {
                        Text(
                            layout.title,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (disponibil) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Unavailable entries show a short license note in the error color in
                        // place of their own description.
                        Text(
                            if (disponibil) layout.description else "Cuprins în licența Full.",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (disponibil) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }
}
