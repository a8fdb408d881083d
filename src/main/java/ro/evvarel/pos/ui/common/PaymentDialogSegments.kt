/*
 * Two segments switch the payment dialog between fiscal receipt and invoice, both reading and
 * writing one shared facturaState flag.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Comutatorul bon / factură.
private class PaymentDialogSegments(
    private val facturaState: MutableState<Boolean>,
) {
    /**
     * This is an extension on SingleChoiceSegmentedButtonRowScope, so it can only be invoked
     * inside a single-choice segmented row.
     */
    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        // The receipt is selected exactly when the flag is false, so the two segments are never
        // selected together.
        SegmentedButton(
            selected = !facturaState.value,
            onClick = { facturaState.value = false },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            label = { Text("Bon fiscal") },
        )
        // Index 1 of count 2 gives the end shape, and count must match the segments in the row.
        SegmentedButton(
            selected = facturaState.value,
            onClick = { facturaState.value = true },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            label = { Text("Factură") },
        )
    }
}
