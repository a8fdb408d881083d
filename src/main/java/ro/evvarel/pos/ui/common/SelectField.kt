/*
 * Builds a generic read-only dropdown field. The text shows labelOf(value), tapping toggles a
 * local expanded flag, and SelectFieldMenuContent renders the option list, with a check mark next
 * to the option equal to the current value.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Câmp de alegere dintr-o listă: arată eticheta valorii curente și deschide meniul opțiunilor. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> SelectField(
    label: String,
    value: T,
    options: List<T>,
    labelOf: (T) -> String,
    modifier: Modifier = Modifier,
    onChange: (T) -> Unit,
) {
    // Starts closed; this is plain remember, so the open state is lost on a configuration change.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }, modifier = modifier) {
        // readOnly with an ignored onValueChange: the text changes only when value does.
        OutlinedTextField(
            value = labelOf(value),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // The menu content handles options as Any?; these lambdas cast back to T before calling
        // onChange and labelOf.
        val meniu = SelectFieldMenuContent(options, { onChange(it as T) }, { labelOf(it as T) }, expanded, value)
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            meniu.run { invoke() }
        }
    }
}

/** Eticheta unei opțiuni din meniu. */
@Composable
internal fun SelectFieldMenuItemLabel(optionLabel: (Any?) -> String, option: Any?) = Text(optionLabel(option))

/** Bifa opțiunii alese. */
@Composable
internal fun SelectFieldMenuItemCheck(option: Any?, selected: Any?) {
    // Compared with ==, so an equal option gets the check even when it is a different instance.
    if (option == selected) Icon(Icons.Filled.Check, contentDescription = null)
}
