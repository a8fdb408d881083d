/*
 * Builds the point-of-sale board screen from left to right: a navigation rail, a central column,
 * and a fixed-width order panel. The central column holds the section tabs, a row of summary
 * figures with a colour legend, and either a zone's floor plan or a grid of order cards. All data
 * comes in through PosUiState, PosConfig, the fallback CartTotals and PosActions. The layout keeps
 * only two pieces of local state: the rail index and the chosen section tab. Every tap goes back
 * out through PosActions callbacks, so selecting a table, changing quantities, sending or paying
 * is handled by whoever supplies those actions.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.PosViewModel
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.core.sum
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.OrderChannel
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.SettingsButton
import ro.evvarel.pos.ui.common.CartPanel
import ro.evvarel.pos.ui.common.PosNavRail
import ro.evvarel.pos.ui.common.RailItem
import ro.evvarel.pos.ui.sala.InfoMasa
import ro.evvarel.pos.ui.sala.PlanSalaVanzare
import ro.evvarel.pos.ui.sala.culoriSala
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/** Id-urile filelor-listă afișate după zonele sălii. */
private const val TAB_RIDICARE = "ridicare"

/**
 * These two ids share one string space with zone ids, and the centre surface checks zones first,
 * so a zone whose id equals one of them would be drawn as a plan instead of a list.
 */
private const val TAB_LIVRARE = "livrare"

/**
 * Variant de POS „Orders Board": rail-ul de navigare, taburile-secțiuni pe zonele sălii plus ridicare/livrare,
 * rândul de cifre + legenda, planul sălii sau grila de fișe și o FEREASTRĂ DE COMANDĂ — nota
 * comenzii selectate în panoul dreapta, cu rândurile de acțiuni.
 */
@Composable
fun OrdersBoardLayout(
    state: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    products: List<Product>,
    actions: PosActions,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so unlike the section tab it returns to 0
    // after a configuration change or process recreation.
    var railIndex by remember { mutableIntStateOf(0) }
    // Read once here because the PLATA button inside the footer lambda needs the success colours.
    val posColors = LocalPosStatusColors.current
    val zone = state.planSala.zone
    // Null means the user has not picked a tab yet; the value is saved so the chosen tab survives
    // rotation.
    var sectiune: String? by rememberSaveable { mutableStateOf<String?>(null) }
    // The saved tab is kept only if it is a list tab or a zone that still exists. Otherwise the
    // first zone is used, and with no zones at all the pickup list is used. Example: a saved "z3"
    // whose zone was removed falls back to the first zone, and an empty plan shows the "ridicare"
    // list.
    val idZona = (sectiune?.takeIf { s ->
        s == TAB_RIDICARE || s == TAB_LIVRARE || zone.any { it.id == s }
    } ?: zone.firstOrNull()?.id ?: TAB_RIDICARE)
    // Looked up by id on every recomposition. The result is null when nothing is selected or the
    // selected order has left state.orders, which disables most action buttons.
    val comanda = state.selectedOrderId?.let { id -> state.orders.firstOrNull { o -> o.id == id } }
    // With an order selected, totals are recomputed from that order's own lines and the manual
    // discount. This keeps the panel's totals matching the lines it shows; the passed-in totals
    // are used only when nothing is selected.
    val cartTotals = comanda?.let { PosViewModel.totals(it.lines, config, state.manualDiscountPercent) } ?: totals

    // The centre column takes all width left over by the rail, the two dividers and the 420dp
    // order panel.
    Row(modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        PosNavRail(
            items = listOf(
                RailItem("Săli", Icons.Default.TableRestaurant),
                RailItem("Istoric", Icons.Default.History),
                RailItem("Meniu", Icons.AutoMirrored.Filled.MenuBook),
                RailItem("Turi", Icons.Default.Insights),
            ),
            selectedIndex = railIndex,
            onSelect = { railIndex = it },
        )
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // ===== Coloana centrală: tab-uri-secțiuni + rând de cifre/legendă + plan/listă =====
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Surface(color = MaterialTheme.colorScheme.surface) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weighted and horizontally scrollable so that many zone tabs scroll
                        // instead of pushing the settings button off screen.
                        Row(
                            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            zone.forEach { z ->
                                TabSala(
                                    eticheta = z.nume,
                                    selectat = idZona == z.id,
                                    onClick = { sectiune = z.id },
                                )
                            }
                            // A 10dp gap visually separates the zone tabs from the two list tabs.
                            Box(Modifier.width(10.dp))
                            // Clicking only sets sectiune; the resolution of idZona above then
                            // decides what the centre surface shows.
                            TabSala("Ridicare", idZona == TAB_RIDICARE) { sectiune = TAB_RIDICARE }
                            TabSala("Livrare", idZona == TAB_LIVRARE) { sectiune = TAB_LIVRARE }
                        }
                        SettingsButton(actions.onSettings)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }

            // Rândul de cifre + legenda de culori
            val deschise = state.orders.filter { !it.isFree }
            // The figures cover every non-free order in state.orders, across all channels and
            // zones, not just the tab being viewed.
            val venituri = deschise.map { it.subtotal }.sum()
            // FlowRow wraps the figures and legend onto extra lines when the column is too narrow.
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Cifra("Vânzări tură", format(venituri, config.currency))
                Cifra("Comenzi deschise", deschise.size.toString())
                // The empty check avoids dividing by zero. Example: three open orders with
                // subtotals totalling 90 give an average of 30.
                Cifra(
                    "Bon mediu",
                    format(
                        if (deschise.isEmpty()) Money.ZERO else Money(venituri.minor / deschise.size),
                        config.currency,
                    ),
                )
                // Integer division truncates: orders opened 5, 6 and 8 minutes ago give 19 / 3 = 6
                // min.
                val minute =
                    if (deschise.isEmpty()) 0 else deschise.sumOf { it.openedMinutesAgo } / deschise.size
                Cifra("Timp mediu", "$minute min")
                Legenda()
            }

            // Suprafața: planul vizual când e o sală, altfel o grilă clasică de fișe pentru filele-listă.
            val sala = zone.firstOrNull { it.id == idZona }
            // sala is non-null only when idZona names a zone. Tables whose order is free get no
            // InfoMasa, so they draw as free. The highlighted table is found by stripping "Masa "
            // from a dine-in order's label and parsing the rest, mirroring the "Masa N" format
            // used by comandaMesei. A label that does not parse to a number highlights nothing.
            if (sala != null) {
                PlanSalaVanzare(
                    zona = sala,
                    infoMasa = { masa ->
                        comandaMesei(state, masa)
                            ?.takeIf { !it.isFree }
                            ?.let { InfoMasa(stare = it.state, total = format(it.subtotal, config.currency), minute = it.openedMinutesAgo) }
                    },
                    numar = comanda?.takeIf { it.channel == OrderChannel.DINE_IN }
                        ?.label?.removePrefix("Masa ")?.trim()?.toIntOrNull(),
                    onMasa = actions.onMasa,
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
                )
            } else {
                // Every non-zone id reaching this branch is a list tab; only the delivery tab maps
                // to DELIVERY, and anything else is treated as pickup.
                val canal = if (idZona == TAB_LIVRARE) OrderChannel.DELIVERY else OrderChannel.TAKEAWAY
                // Filtered by channel alone, so free orders of that channel also get cards.
                val fisele = state.orders.filter { it.channel == canal }
                // An empty channel shows a centred message instead of an empty grid, and that
                // message takes the same weighted space.
                if (fisele.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(
                            if (canal == OrderChannel.DELIVERY) "Nicio livrare în curs." else "Nicio comandă de ridicare.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // Adaptive(200.dp) fits as many columns of at least 200dp as the width allows
                    // and shares any leftover width among them.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(200.dp),
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keying by order id keeps each card's identity stable when the list
                        // changes order. Duplicate ids in one channel would make the lazy grid
                        // throw.
                        items(fisele.size, key = { fisele[it].id }) { i ->
                            OrdersBoardItem(i, fisele, config, state, actions)
                        }
                    }
                }
            }
        }

        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // ===== Coloana dreapta: FEREASTRĂ DE COMANDĂ — nota comenzii selectate + acțiunile lungi =====
        val tagComanda = comanda?.label ?: "Nicio masă aleasă"
        // There are three cases. With no selection the line prompts for a table, a free order
        // shows only its seat count, and an open order shows guests, minutes open and staff.
        val linieInfo = when {
            comanda == null -> "Atinge o masă din plan"
            comanda.isFree -> "liberă · ${comanda.seats} locuri"
            else -> "${comanda.seats} pers · deschisă de ${comanda.openedMinutesAgo} min · ${comanda.staff}"
        }
        // With no selection the panel receives an empty line list and the fallback totals.
        // Quantity changes go straight to actions.onQtyChange, which is expected to update the
        // selected order.
        CartPanel(
            title = tagComanda,
            subtitle = linieInfo,
            lines = comanda?.lines ?: emptyList(),
            totals = cartTotals,
            config = config,
            modifier = Modifier.width(420.dp).fillMaxHeight(),
            onQtyChange = actions.onQtyChange,
            actions = {
                // Rândul de acțiuni lungi, sub totaluri.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Across the first row, buttons need a selected order. Those that act on
                    // contents also need the order to be non-free or to have lines. The print
                    // button appears only when actions.onTiparesteNota is non-null.
                    OutlinedButton(
                        onClick = { },
                        modifier = Modifier.weight(1f).height(52.dp),
                        enabled = comanda != null,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("NOTA", fontSize = 14.sp)
                    }
                    // Tipărire notă — doar când acțiunea e disponibilă.
                    actions.onTiparesteNota?.let { tiparesteNota ->
                        OutlinedButton(
                            onClick = tiparesteNota,
                            modifier = Modifier.weight(1f).height(52.dp),
                            enabled = comanda != null && comanda.lines.isNotEmpty(),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text("NOTĂ", fontSize = 14.sp)
                        }
                    }
                    // This button is added only when config.splitBillEnabled is set, and it needs
                    // an order that is not free.
                    if (config.splitBillEnabled) {
                        OutlinedButton(
                            onClick = { },
                            modifier = Modifier.weight(1f).height(52.dp),
                            enabled = comanda != null && !comanda.isFree,
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text("DIVIDE", fontSize = 14.sp)
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The button is shown when kitchen sending is enabled in config or an
                    // onTrimiteComanda action is supplied. Clicking it calls
                    // actions.onSendToKitchen. Like PLATA, it needs a selected order with at least
                    // one line.
                    if (config.kitchenSendEnabled || actions.onTrimiteComanda != null) {
                        Button(
                            onClick = actions.onSendToKitchen,
                            modifier = Modifier.weight(1f).height(56.dp),
                            enabled = comanda != null && comanda.lines.isNotEmpty(),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text("TRIMITE", fontSize = 15.sp)
                        }
                    }
                    // PLATA direct cu cardul.
                    Button(
                        onClick = { actions.onPay(Tender.CARD) },
                        modifier = Modifier.weight(1f).height(56.dp),
                        enabled = comanda != null && comanda.lines.isNotEmpty(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = posColors.success,
                            contentColor = posColors.onSuccess,
                        ),
                    ) {
                        Text("PLATA", fontSize = 15.sp)
                    }
                }
            },
        )
    }
}

// ===== Helperi vizuali =====

/** Comanda dine-in a mesei date, dacă există. */
private fun comandaMesei(state: PosUiState, masa: ObiectSala): Order? =
    state.orders.firstOrNull { it.channel == OrderChannel.DINE_IN && it.label == "Masa ${masa.numar}" }

/** Tab de secțiune (zonă sală / ridicare / livrare). */
@Composable
private fun TabSala(eticheta: String, selectat: Boolean, onClick: () -> Unit) {
    // One shape is shared by the button's click area and its selected background, so the highlight
    // has the same rounded corners.
    val forma = RoundedCornerShape(10.dp)
    TextButton(
        onClick = onClick,
        shape = forma,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (selectat) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
        ),
    ) {
        Text(
            eticheta,
            color = if (selectat) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** O cifră din rândul de small-stats: etichetă mică + valoare. */
@Composable
private fun Cifra(eticheta: String, valoare: String) {
    // The label and value sit side by side with a 6dp gap, and the value is set in medium weight.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(eticheta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(valoare, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
    }
}

/** Legenda culorilor meselor. */
@Composable
private fun Legenda() {
    // The free swatch comes from culori.libera, while the state swatches come from culori.stari.
    val culori = culoriSala()
    val etichete = listOf(
        "ocupată" to OrderState.OPEN,
        "de plată" to OrderState.TO_PAY,
    )
    // getValue throws if culori.stari has no entry for OPEN or TO_PAY, so culoriSala must supply
    // both.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        EtichetaLegenda("liberă", culori.libera.umplere, culori.libera.contur)
        etichete.forEach { (text, stare) ->
            val c = culori.stari.getValue(stare)
            EtichetaLegenda(text, c.umplere, c.contur)
        }
    }
}

/**
 * Draws a 12dp colour swatch followed by its label. Clipping before background keeps the fill
 * inside the rounded corners, and the border is drawn on top using the same 3dp shape.
 */
@Composable
private fun EtichetaLegenda(text: String, umplere: Color, contur: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(
            Modifier.size(12.dp).clip(RoundedCornerShape(3.dp))
                .background(umplere).border(BorderStroke(1.5.dp, contur), RoundedCornerShape(3.dp)),
        )
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
