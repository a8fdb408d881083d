package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.ProductFormBodySection5(
        stare: ProductFormState,
        ) {
    // A null file name is stored as "", so stare.poza never holds null.
    AlegerePoza(numeFişier = stare.poza, onNumeFişierSchimbat = { stare.poza = it ?: "" })
}
