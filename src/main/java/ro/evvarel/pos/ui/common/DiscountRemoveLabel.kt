/*
 * Labels the remove-discount action inside a Row. It uses the receipt-wide text when tinta holds
 * BON, and the selected-line text otherwise, including when tinta is null.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DiscountRemoveLabel(tinta: MutableState<TintaDiscount?>) {
    Text(
        if (tinta.value == TintaDiscount.BON)
            "Scoate reducerea de pe bon"
        else
            "Scoate reducerea de pe linia aleasă"
    )
}
