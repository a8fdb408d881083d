/*
 * Provides a text button for caller-owned flags. One click clears the deletion choice and then
 * turns on line delete mode, so both changes land in the same recomposition.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Închide alegerea ștergerii și pornește modul de ștergere a liniilor.
@Composable
internal fun DeleteModeTextButton(
    alegeStergereaDelegate: MutableState<Boolean>,
    modStergereDelegate: MutableState<Boolean>,
) {
    TextButton(onClick = {
        alegeStergereaDelegate.value = false
        modStergereDelegate.value = true
    }) {
        Text("Mod ștergere")
    }
}
