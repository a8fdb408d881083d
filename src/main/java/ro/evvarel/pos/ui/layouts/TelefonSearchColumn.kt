/*
 * Renders the search header: a search bar, a camera scan button and, only when the chosen quantity
 * is not one, a quantity chip, with a divider below. The caller's MutableState objects carry
 * shared state. Typing clears codNegasit and forwards the query. A submitted search passes the
 * code and the current cantitate to actions.onScan. Its Boolean result decides between resetting
 * the query, quantity and not-found code, or recording the unmatched code. When scanareIntai is
 * true, Enter instead closes the keyboard and sets listaProduse to true.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.CautareController
import ro.evvarel.pos.ui.common.PosSearchBar
import ro.evvarel.pos.ui.common.ButonScanerCamera
import ro.evvarel.pos.ui.common.ScanerCameraState

/**
 * Header-ul: cautare + camera (+ cantitate daca e ≠ 1).
 */
@Composable
internal fun TelefonSearchColumn(
    state: PosUiState,
    actions: PosActions,
    controller: CautareController,
    scanareIntai: Boolean,
    camera: ScanerCameraState,
    codNegasit: MutableState<String?>,
    cantitate: MutableState<Qty>,
    listaProduse: MutableState<Boolean>,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The handlers are remembered, so the bar gets the same lambda instances across
            // recompositions. They read the state values at call time, so they still see the
            // current quantity.
            PosSearchBar(
                placeholder = "Caută produs sau cod",
                initialText = state.query,
                onTextChange = remember(actions) {
                    { q: String -> codNegasit.value = null; actions.onQuery(q) }
                },
                onSearch = remember(controller, actions) {
                    { code: String ->
                        controller.inchideTastatura()
                        // The quantity is read when the search is submitted, so a value chosen
                        // earlier, for example ×3, goes along with this code.
                        val gasit = actions.onScan(code, cantitate.value)
                        // On a match the query is emptied, the quantity returns to ONE and the
                        // chip disappears, so the next scan starts fresh. Otherwise the code is
                        // kept in codNegasit until the user types again.
                        if (gasit) {
                            actions.onQuery("")
                            cantitate.value = Qty.ONE
                            codNegasit.value = null
                        } else codNegasit.value = code
                    }
                },
                controller = controller,
                onEnter = if (scanareIntai) remember(controller) {
                    { _: String ->
                        controller.inchideTastatura()
                        // This Enter handler does not scan; it only hides the keyboard and flags
                        // the product list to open.
                        listaProduse.value = true
                    }
                } else null,
                modifier = Modifier.weight(1f),
            )
            // The camera button's behaviour comes entirely from the camera state passed in by the
            // caller.
            ButonScanerCamera(stare = camera)
            val cantitateDiferitaDe1 = cantitate.value != Qty.ONE
            // The chip is composed only for quantities other than one. Tapping it resets the
            // quantity to ONE, which removes the chip on the next recomposition.
            if (cantitateDiferitaDe1) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.clickable(
                        onClick = remember {
                            { cantitate.value = Qty.ONE }
                        },
                    ),
                ) {
                    // The quantity is shown through its own format(), prefixed by a multiplication
                    // sign.
                    Text("× ${cantitate.value.format()}", Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
                }
            }
        }
        // The divider sits outside the padded row, so it spans the full width.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
