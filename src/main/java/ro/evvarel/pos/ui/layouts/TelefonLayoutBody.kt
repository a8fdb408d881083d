/*
 * Renders the phone body of the cart: a tappable handle strip on top and a CartPanel that takes
 * the remaining height. The caller owns all flags as MutableState holders. This body writes some
 * of them and passes the same holders on to SelectieStergereButton and TelefonLayoutCartButtons,
 * so all three read and change one shared state. With no masa the panel gets bonuri 1 to 3 and the
 * register name. With a masa it gets a table title instead.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.CartPanel
import ro.evvarel.pos.ui.theme.PosStatusColors

@Composable
internal fun TelefonLayoutBody(
    masa: ContextMasa?,
    state: PosUiState,
    actions: PosActions,
    config: PosConfig,
    totals: CartTotals,
    bonDeschisState: MutableState<Boolean>,
    modStergereState: MutableState<Boolean>,
    liniaDeStersState: MutableState<Long?>,
    alegeStergereaState: MutableState<Boolean>,
    status: PosStatusColors,
    discountState: MutableState<Boolean>,
    incaseazaState: MutableState<Boolean>,
) {
    // Delegating to the caller's holders means an assignment here changes the caller's state
    // directly and no copy is kept.
    var bonDeschis by bonDeschisState
    // This body only reads the flag, so it is a val. SelectieStergereButton receives the holder
    // itself and is the one that changes it.
    val modStergere by modStergereState
    var liniaDeSters by liniaDeStersState
    var alegeStergerea by alegeStergereaState
    var discount by discountState
    var incaseaza by incaseazaState

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Because clickable comes before padding, the padded area is also part of the tap target.
        // Any tap on the strip sets bonDeschis to false.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { bonDeschis = false }
                .padding(top = 10.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // This draws a 44 by 5 dp bar. The 999 dp radius is more than half its height, so
                // the ends are fully round.
                Box(
                    modifier = Modifier
                        .width(44.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.outline),
                )
            }
        }

        // The title is empty when masa is null. With numar 4 and zona "A" it reads "Masa 4 · A". A
        // blank zona drops the separator and the zone.
        val titlu = masa?.let { "Masa ${it.numar}${if (it.zona.isNotBlank()) " · ${it.zona}" else ""}" }.orEmpty()
        // The receipt list is only offered when there is no masa.
        val bonuri = if (masa == null) listOf(1, 2, 3) else emptyList()
        // With a masa, the minutes are appended only when minute is above 0 and the cart has
        // lines. For example, 12 minutes with an empty cart shows just the article count.
        val subtitlu = if (masa == null) {
            "${articoleText(state.lines.size)} · ${config.registerName}"
        } else {
            "${articoleText(state.lines.size)}${if (masa.minute > 0 && state.lines.isNotEmpty()) " · deschisă de ${masa.minute} min" else ""}"
        }
        // weight(1f) lets the panel fill all the height left under the handle strip.
        CartPanel(
            title = titlu,
            subtitle = subtitlu,
            lines = state.lines,
            totals = totals,
            config = config,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onQtyChange = actions.onQtyChange,
            bonuri = bonuri,
            bonActiv = state.bonActiv,
            onSelectBon = actions.onSelectBon,
            modStergere = modStergere,
            // With locked deletion the line is only marked instead of being removed directly.
            onStergeLinia = { id ->
                if (config.stergereLockata) liniaDeSters = id else actions.onStergeLinia(id)
            },
            headerTrailing = { SelectieStergereButton(state, modStergereState, alegeStergereaState) },
            onObservatie = actions.onObservatie,
            actions = { TelefonLayoutCartButtons(masa, state, actions, bonDeschisState, config, status, discountState, incaseazaState) },
        )
    }
}
