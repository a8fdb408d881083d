/*
 * Draws an edit button for one product row, which passes that row back through onEdit. The
 * function is private, so it can only be used inside this file.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import ro.evvarel.pos.data.local.ProdusRow

@Composable
private fun ProductRowActions(
    produs: ProdusRow,
    onEdit: (ProdusRow) -> Unit,
    ) {
    IconButton(onClick = { onEdit(produs) }) {
        Icon(Icons.Outlined.Edit, contentDescription = "Editează produsul")
    }
}
