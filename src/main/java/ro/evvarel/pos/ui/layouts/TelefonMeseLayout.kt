/*
 * Shows the phone's table mode: if state.masaDeschisa names an order in state.orders, it builds a
 * ContextMasa for that table and hands everything to TelefonLayout; otherwise AlegereMasa shows a
 * header, zone chips, state counters and a three-column grid of table cards. Tables from the floor
 * plan and DINE_IN orders are linked only through the label that eticheta builds ("Masa N"). The
 * open-table view and the zone lookup both use that label. stareMasa turns an order into LIBERA,
 * OCUPATA or DE_PLATA, and that result drives the chip counts, the counters and the card colours
 * alike. Reports open from the header menu, behind the master password when config.masterLockat is
 * set; the menu, report and password flags live in AlegereMasa and are passed down as values plus
 * setter lambdas.
 */
package ro.evvarel.pos.ui.layouts

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.OrderChannel
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.data.sala.ZonaSala
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.PasswordDialog
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.reports.ReportsRoute
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * Telefon, mod mese: cu o masă deschisă arată POS-ul ei, altfel grila meselor
 * pe zone (verde liber · roșu ocupat · portocaliu de plată).
 */
@Composable
fun TelefonMeseLayout(
    state: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    products: List<Product>,
    actions: PosActions,
    modifier: Modifier = Modifier,
    casaRail: StareCasaRail? = null,
    detaliiCasa: String? = null,
) {
    // Comanda mesei deschise, dacă există.
    val comanda = state.masaDeschisa?.let { id -> state.orders.firstOrNull { it.id == id } }
    // A null masaDeschisa and an id that matches no order in state.orders both land in the table
    // picker below, so a stale id simply shows the grid.
    if (comanda != null) {
        // Zone and table are found by comparing labels, so if two zones hold tables with the same
        // numar, the first zone in plan order wins; for example, label "Masa 4" matches the first
        // zone that has a table with numar 4.
        val zona = state.planSala.zone.firstOrNull { z -> z.mese.any { eticheta(it) == comanda.label } }
        // When no plan table matches (for example, the table was removed from the plan),
        // ContextMasa falls back to an empty zone name and to comanda.seats for the seat count.
        val masa = zona?.mese?.firstOrNull { eticheta(it) == comanda.label }
        // Cu linii în coș sau pe comandă, masa e cel puțin OPEN, chiar dacă order.state e încă FREE.
        val stare = if (state.lines.isEmpty() && comanda.lines.isEmpty()) OrderState.FREE
        else if (comanda.state == OrderState.FREE) OrderState.OPEN
        else comanda.state
        // Numărul mesei se ia din obiectul sală; fără el, din eticheta comenzii.
        val context = ContextMasa(
            masa?.numar?.toString() ?: comanda.label.removePrefix("Masa ").trim(),
            zona?.nume.orEmpty(),
            masa?.scaune ?: comanda.seats,
            stare,
            comanda.minute(),
            comanda.deTrimis(state.lines),
            config.kitchenSendEnabled,
            actions.onInchideMasa,
            actions.onSendToKitchen,
            actions.onCereNota,
        )
        // Arguments are positional, so their order must stay aligned with TelefonLayout's
        // parameter list; context is what switches that layout into the open-table variant.
        TelefonLayout(
            state,
            config,
            totals,
            products,
            actions,
            modifier,
            casaRail,
            detaliiCasa,
            context,
        )
    } else {
        // totals, products and detaliiCasa are not passed on; the picker needs only state, config,
        // actions and the till status.
        AlegereMasa(state = state, config = config, actions = actions, modifier = modifier, casaRail = casaRail)
    }
}

/**
 * This is the only join key between plan tables and order labels; numar 7 gives "Masa 7". Changing
 * the format breaks the order lookup in AlegereMasa and the removePrefix fallback in
 * TelefonMeseLayout.
 */
private fun eticheta(masa: ObiectSala) = "Masa ${masa.numar}"

/** Fără linii masa e liberă; cu linii, TO_PAY înseamnă de plată, altfel ocupată. */
internal fun Order?.stareMasa(): StareMasa =
    if (this != null && lines.isNotEmpty()) {
        // state is only consulted when the order has lines, so a null order or a TO_PAY order with
        // no lines both count as LIBERA. Unlike the open-table rule, cart lines in state.lines are
        // not considered here.
        if (state == OrderState.TO_PAY) StareMasa.DE_PLATA else StareMasa.OCUPATA
    } else StareMasa.LIBERA

@Composable
private fun AlegereMasa(
    state: PosUiState,
    config: PosConfig,
    actions: PosActions,
    modifier: Modifier,
    casaRail: StareCasaRail?,
) {
    val zone = state.planSala.zone
    // rememberSaveable keeps the chosen zone across configuration changes; it starts at the first
    // zone's id, or null when the plan has no zones.
    var zonaId by rememberSaveable { mutableStateOf(zone.firstOrNull()?.id) }
    // If the saved id no longer exists, the first zone is shown, while zonaId itself stays
    // unchanged until a chip is tapped.
    val zonaActiva = zone.firstOrNull { it.id == zonaId } ?: zone.firstOrNull()
    // These four flags use plain remember, so they reset when the composable leaves composition or
    // is recreated; until then masterDeblocat stays true and later report openings skip the
    // password.
    var meniuDeschis by remember { mutableStateOf(false) }
    var rapoarte by remember { mutableStateOf(false) }
    var masterDeblocat by remember { mutableStateOf(false) }
    var parolaVizibila by remember { mutableStateOf(false) }
    // Înregistrat doar cât Rapoarte e deschis, ca înapoi să coboare la grilă.
    BackHandler(enabled = rapoarte) { rapoarte = false }
    // Comenzile la masă, după etichetă („Masa N").
    val comenziDupaEticheta = remember(state.orders) {
        // The map is rebuilt only when state.orders changes. Orders of other channels never appear
        // on tables even with a "Masa N" label, and associateBy keeps the last order when two
        // DINE_IN orders share a label.
        state.orders.filter { it.channel == OrderChannel.DINE_IN }.associateBy { it.label }
    }

    // Shared by chips, counters and cards; it returns null for a table with no DINE_IN order,
    // which stareMasa treats as free.
    fun comanda(masa: ObiectSala): Order? = comenziDupaEticheta[eticheta(masa)]

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title switches to "Rapoarte"; the back lambda exists only while reports are shown
        // (null otherwise), and the second lambda reconnects the till only when casaRail is
        // INDISPONIBILA, doing nothing in other states.
        AntetTelefon(
            if (rapoarte) "Rapoarte" else "Mese",
            state.operator,
            casaRail,
            if (rapoarte) ({ rapoarte = false }) else null,
            {
                if (casaRail == StareCasaRail.INDISPONIBILA) actions.onReconecteazaCasa()
            },
            meniuDeschis,
            { meniuDeschis = it },
        ) {
            // The menu gets the current flags and their setters, so its items change AlegereMasa's
            // own state rather than holding any of their own.
            AlegereMasaAntet(
                config = config,
                state = state,
                actions = actions,
                meniuDeschis = meniuDeschis,
                masterDeblocat = masterDeblocat,
                parolaVizibila = parolaVizibila,
                rapoarte = rapoarte,
                onMeniuChange = { meniuDeschis = it },
                onDeblocatChange = { masterDeblocat = it },
                onParolaVizibilaChange = { parolaVizibila = it },
                onRapoarteChange = { rapoarte = it },
            )
        }
        // Reports replace the divider and the whole grid area; weight(1f) gives them the height
        // left under the header.
        if (rapoarte) {
            ReportsRoute(
                config.currency,
                Modifier.weight(1f),
            )
        } else {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // The message appears only when there are no zones or every zone is empty; otherwise,
            // a zone without tables still gets a chip reading "0/0".
            if (zone.isEmpty() || zone.all { it.mese.isEmpty() }) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Nu e desenată nicio masă. Mesele se adaugă din Setări → Plan sală.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Chipuri de zonă: pilule plate, cu ocuparea inline.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    zone.forEach { z ->
                        val ocupate = z.mese.count {
                            // Counts OCUPATA plus DE_PLATA; a zone of 6 tables with 2 occupied and
                            // 1 waiting to pay shows "3/6".
                            comanda(it).stareMasa() != StareMasa.LIBERA
                        }
                        ChipZona(
                            zona = z,
                            ocupate = ocupate,
                            selectata = z.id == zonaActiva?.id,
                            onClick = { zonaId = z.id },
                        )
                    }
                }

                // Sorting by numar makes the grid order independent of plan order; stari below is
                // a parallel list in that same order.
                val mese = zonaActiva?.mese.orEmpty().sortedBy { it.numar }
                // Computed once and reused by the three counters, whose values always add up to
                // mese.size.
                val stari = mese.map { comanda(it).stareMasa() }

                // Contoare pentru zona activă, cu accent lateral colorat.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Free uses the status success colour, occupied the theme error colour, and
                    // to-pay the warning colour; CardMasa uses the same mapping, so the two must
                    // change together.
                    val culori = LocalPosStatusColors.current
                    Contor(
                        "Libere",
                        stari.count { it == StareMasa.LIBERA },
                        culori.success,
                        Modifier.weight(1f),
                    )
                    Contor(
                        "Ocupate",
                        stari.count { it == StareMasa.OCUPATA },
                        MaterialTheme.colorScheme.error,
                        Modifier.weight(1f),
                    )
                    Contor(
                        "De plată",
                        stari.count { it == StareMasa.DE_PLATA },
                        culori.warning,
                        Modifier.weight(1f),
                    )
                }

                // Fixed at three columns; weight(1f) lets the grid take the remaining height and
                // scroll within it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by table id keeps each card's identity, and its pulse, stable across
                    // recompositions, so ids must be unique within a zone. A tap passes the plan
                    // object to onDeschideMasa, and this screen switches once masaDeschisa points
                    // at an existing order.
                    items(mese, key = { it.id }) { masa ->
                        val comanda = comanda(masa)
                        CardMasa(
                            sala = masa,
                            comanda = comanda,
                            stare = comanda.stareMasa(),
                            currency = config.currency,
                            onClick = { actions.onDeschideMasa(masa) },
                        )
                    }
                }
            }
        }
    }

    // Rapoartele cer parola master.
    if (parolaVizibila) {
        // The lambda passed in checks the typed password against config.masterPasswordHash with
        // Parole.verifica; success unlocks for this session, hides the dialog and opens reports,
        // while dismissing only hides the dialog.
        PasswordDialog(
            "Rapoarte blocate",
            "Istoricul vânzărilor și ștergerile sunt protejate cu parola master.",
            { Parole.verifica(it, config.masterPasswordHash) },
            { masterDeblocat = true; parolaVizibila = false; rapoarte = true },
            { parolaVizibila = false },
        )
    }
}

/**
 * Meniul antetului de mese: rapoarte (cu parola master cand e blocat), deconectare (doar cu un
 * operator) si setari. Fiecare intrare inchide intai meniul.
 */
@Composable
private fun AlegereMasaAntet(
    config: PosConfig,
    state: PosUiState,
    actions: PosActions,
    meniuDeschis: Boolean,
    masterDeblocat: Boolean,
    parolaVizibila: Boolean,
    rapoarte: Boolean,
    onMeniuChange: (Boolean) -> Unit,
    onDeblocatChange: (Boolean) -> Unit,
    onParolaVizibilaChange: (Boolean) -> Unit,
    onRapoarteChange: (Boolean) -> Unit,
) {
    // The menu closes and the flag changes in the same click, so the next composition shows either
    // the password dialog, drawn after the Column in AlegereMasa, or ReportsRoute.
    DropdownMenuItem(text = { Text("Rapoarte") }, onClick = {
        onMeniuChange(false)
        if (config.masterLockat && !masterDeblocat) onParolaVizibilaChange(true) else onRapoarteChange(true)
    })
    if (state.operator != null) DropdownMenuItem(text = { Text("Deconectare") }, onClick = { onMeniuChange(false); actions.onLogout() })
    DropdownMenuItem(text = { Text("Setări") }, onClick = { onMeniuChange(false); actions.onSettings() })
}

/**
 * The selected chip swaps colours: the onSurface background gets surface content, while unselected
 * chips use surfaceVariant with onSurface. A 999.dp radius gives a full pill at any height, and
 * clipping before clickable keeps the ripple inside it.
 */
@Composable
private fun ChipZona(zona: ZonaSala, ocupate: Int, selectata: Boolean, onClick: () -> Unit) {
    val continut = if (selectata) MaterialTheme.colorScheme.surface
    else MaterialTheme.colorScheme.onSurface
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = if (selectata) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = continut,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(zona.nume, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
            // The badge background is the content colour at 14% alpha, so its contrast follows the
            // selection; it reads occupied/total, such as "3/6".
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(continut.copy(alpha = 0.14f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(
                    "$ocupate/${zona.mese.size}",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The caller's modifier carries weight(1f), so the three counters share the row width equally; the
 * 4×18 dp bar carries the state colour.
 */
@Composable
private fun Contor(eticheta: String, valoare: Int, culoare: Color, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(18.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(culoare),
            )
            Column {
                Text(
                    valoare.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    eticheta,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun CardMasa(
    sala: ObiectSala,
    comanda: Order?,
    stare: StareMasa,
    currency: String,
    onClick: () -> Unit,
) {
    val culori = LocalPosStatusColors.current
    // This mapping matches the counters above; stareMasa decides which branch applies.
    val culoare = when (stare) {
        StareMasa.LIBERA -> culori.success
        StareMasa.OCUPATA -> MaterialTheme.colorScheme.error
        StareMasa.DE_PLATA -> culori.warning
    }
    // Portocaliul de plată pulsează.
    val alfaPuls = if (stare == StareMasa.DE_PLATA) {
        // The transition is created only inside the DE_PLATA branch, so a card entering that state
        // starts pulsing from full opacity: alpha goes 1 → 0.35 over 800 ms and back, a 1.6 s
        // cycle.
        val pulsalfa by rememberInfiniteTransition(label = "nota").animateFloat(
            initialValue = 1f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(
                animation = tween(800),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "nota",
        )
        // Other states use a constant 1f, so the strip and border stay fully opaque.
        pulsalfa
    } else 1f
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 104.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                onClickLabel = "Deschide ${eticheta(sala)}",
                onClick = onClick,
            ),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            width = if (stare == StareMasa.DE_PLATA) 2.dp else 1.dp,
            color = if (stare == StareMasa.DE_PLATA) culoare.copy(alpha = alfaPuls)
            else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column {
            // The 6 dp top strip takes the pulse through alpha(); the border gets it separately,
            // through culoare.copy(alpha = alfaPuls), because it is drawn by the Surface.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .alpha(alfaPuls)
                    .background(culoare),
            )
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    sala.numar.toString(),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                )
                // Free cards show "Liberă" and the seat count; OCUPATA and DE_PLATA share the else
                // branch.
                when (stare) {
                    StareMasa.LIBERA -> {
                        Text(
                            "Liberă",
                            style = MaterialTheme.typography.labelMedium,
                            color = culoare,
                        )
                        // The seat line is hidden when scaune is 0 or negative.
                        if (sala.scaune > 0) {
                            Text(
                                "${sala.scaune} locuri",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    else -> {
                        // At the only call site, stare comes from comanda.stareMasa(), so a
                        // non-LIBERA state implies a non-null order; the empty-string fallback
                        // only satisfies the nullable type.
                        Text(
                            comanda?.let { it.subtotal.format(currency) } ?: "",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // To-pay cards show "De plată" in the warning colour instead of elapsed
                        // minutes; occupied cards show comanda.minute(), with 0 when there is no
                        // order.
                        Text(
                            if (stare == StareMasa.DE_PLATA) "De plată" else "${comanda?.minute() ?: 0} min",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (stare == StareMasa.DE_PLATA) culoare
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
