/*
 * Binds the photo picker to the form's file name and turns a null result into an empty string.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.PozaProdus(
        stare: ProductFormState,
        ) {
    AlegerePoza(numeFisier = stare.poza, onSchimba = { stare.poza = it ?: "" })
}
