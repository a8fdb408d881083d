package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Items of the exposed dropdown menu shown by [SelectField]: one entry per option,
 * closing the menu and reporting the chosen option on click.
 */
internal class SelectFieldMenuContent(
    private val options: List<Any?>,
    private val onSelect: (Any?) -> Unit,
    private val optionLabel: (Any?) -> String,
    private val expanded: MutableState<Boolean>,
    private val selected: Any?,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // An empty options list renders no items. Each click handler is remembered per option and
        // onSelect, so it is rebuilt only when either changes.
        options.forEach { option ->
            val onClick = remember(onSelect, option) {
                {
                    // The menu is closed before onSelect runs, so the callback sees it already
                    // dismissed.
                    expanded.value = false
                    onSelect(option)
                }
            }
            DropdownMenuItem(
                text = { SelectFieldMenuItemLabel(optionLabel, option) },
                onClick = onClick,
                leadingIcon = { SelectFieldMenuItemCheck(option, selected) },
            )
        }
    }
}
