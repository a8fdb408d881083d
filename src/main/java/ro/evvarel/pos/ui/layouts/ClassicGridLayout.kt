/*
 * Builds the register's main sale screen: a navigation rail, a main pane that shows either the
 * product search and grid or the reports, and a fixed-width cart panel placed left or right of the
 * main pane as the config sets. Screen state lives in remembered values. Some are kept as
 * MutableState objects so helper composables can read and write the same flags. Scans, product
 * taps and weighing all read a shared one-shot quantity, which goes back to Qty.ONE after a
 * successful add. Deleting lines or clearing the receipt and opening locked reports each pass
 * through a password dialog checked with Parole.verifica.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.PosTopBar
import ro.evvarel.pos.ui.common.CartPanel
import ro.evvarel.pos.ui.common.CategoryChips
import ro.evvarel.pos.ui.common.FavoritaRail
import ro.evvarel.pos.ui.common.PanouScanerCamera
import ro.evvarel.pos.ui.common.PasswordDialog
import ro.evvarel.pos.ui.common.PosKeyboard
import ro.evvarel.pos.ui.common.PosNavRail
import ro.evvarel.pos.ui.common.ProductGrid
import ro.evvarel.pos.ui.common.RailItem
import ro.evvarel.pos.ui.common.ScanerCameraState
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.common.WeighDialog
import ro.evvarel.pos.ui.common.culoareDinHex
import ro.evvarel.pos.ui.common.rememberCautareController
import ro.evvarel.pos.ui.common.rememberScanerCamera
import ro.evvarel.pos.ui.reports.ReportsRoute
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * The register status stareCasa may be null. The status bar and rail receive it as is, while
 * CartPanelContent gets StareCasaRail.INACTIVA in its place.
 */
@Composable
fun ClassicGridLayout(
    state: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    products: List<Product>,
    actions: PosActions,
    modifier: Modifier = Modifier,
    stareCasa: StareCasaRail? = null,
    motivCasa: String? = null
) {
    // Rail index 0 is the sale view and 1 is reports. This value alone chooses which branch
    // mainPane draws.
    var railIndex by remember { mutableIntStateOf(0) }
    // Kept as a MutableState object so that CartPanelContent can open and close the register
    // sheet.
    val sheetCasaState = remember { mutableStateOf(false) }
    var sheetCasa by sheetCasaState
    // Once set, nothing in this composable clears it again, so the master password is asked at
    // most once while the screen stays composed.
    var rapoarteDeblocate by remember { mutableStateOf(false) }
    var cereParolaRapoarte by remember { mutableStateOf(false) }
    var showOperator by remember { mutableStateOf(false) }
    val colors = LocalPosStatusColors.current
    val scope = rememberCoroutineScope()
    val cautare = rememberCautareController(scope)
    val tastaturaState = remember { mutableStateOf(false) }
    var showPosKeyboard by tastaturaState
    // The quantity waiting for the next add. Each path that adds an item resets it to Qty.ONE
    // after a success.
    val cantitateState = remember { mutableStateOf(Qty.ONE) }
    var cantitate by cantitateState
    // The barcode from the last failed text scan, shown as an error banner. Null hides the banner.
    var codNegasit by remember { mutableStateOf<String?>(null) }
    val camera = rememberScanerCamera()
    val alegeStergereaState = remember { mutableStateOf(false) }
    var alegeStergerea by alegeStergereaState
    val modStergereState = remember { mutableStateOf(false) }
    var modStergere by modStergereState
    // Id of the line waiting for password confirmation before removal. A non-null value opens the
    // delete-line password dialog.
    var linieDeSters by remember { mutableStateOf<Long?>(null) }
    val confirmaGolireaState = remember { mutableStateOf(false) }
    var confirmaGolirea by confirmaGolireaState
    val showWeighState = remember { mutableStateOf(false) }
    var showWeigh by showWeighState
    val interogare = remember { mutableStateOf(false) }
    val showPayment = remember { mutableStateOf(false) }
    val showDiscount = remember { mutableStateOf(false) }
    var showCashInOut by remember { mutableStateOf(false) }
    val rail = listOf(RailItem("Vânzare", Icons.Default.GridView), RailItem("Rapoarte", Icons.Default.Insights))
    // Takes at most five categories flagged favorita, in state order, with colours parsed from
    // their hex strings for the rail.
    val favorite = state.categories.filter { it.favorita }.take(5).map {
        FavoritaRail(it.id, it.name, culoareDinHex(it.culoare))
    }
    // The favourite highlight follows the selected category only on the sale rail. On reports an
    // empty id is passed.
    val railSelectat = if (railIndex == 0) state.selectedCategoryId else ""
    // Operator initials: first letter of up to two words of the name
    val operatorShort = state.operator?.trim()?.split(Regex("\\s+"))?.take(2)
        ?.joinToString("") { it.take(1).uppercase() } ?: ""
    // Reports stay behind the master password while the master lock is on
    fun selectRail(index: Int) {
        // When reports are locked, the rail index stays where it was and only the password prompt
        // is raised. The prompt's success handler then sets the index to 1.
        if (index == 1 && config.masterLockat && !rapoarteDeblocate) cereParolaRapoarte = true
        else railIndex = index
    }
    fun deschideOperatorCasier() { showOperator = true }
    // When the register is unavailable, a reconnect is requested first. The register sheet opens
    // in every state.
    fun deschideCasa() { if (stareCasa == StareCasaRail.INDISPONIBILA) actions.onReconecteazaCasa(); sheetCasa = true }
    // Selecting rail 0 never asks for a password, so a favourite tap always lands on the sale view
    // with that category chosen.
    fun selectFavorita(id: String) { selectRail(0); actions.onCategorySelect(id) }
    // Row order is nav rail, then a divider, then the main and cart panes in the order chosen at
    // the end of this block.
    Row(modifier = modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        PosNavRail(items = rail, selectedIndex = railIndex, onSelect = ::selectRail, initials = operatorShort, onOperator = ::deschideOperatorCasier, stareCasa = stareCasa, onCasa = ::deschideCasa, favorite = favorite, favoritaActiva = railSelectat, onFavorita = ::selectFavorita)
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The dialogs are composed before the rail check, so the operator, delete and clear
        // dialogs can appear over either the sale view or the reports.
        val mainPane: @Composable () -> Unit = {
            if (showOperator) AlertDialog(onDismissRequest = { showOperator = false }, confirmButton = {
                TextButton(enabled = state.operator != null, onClick = { actions.onLogout(); showOperator = false }) { Text("Deconectează") }
            }, dismissButton = { TextButton(onClick = { showOperator = false }) { Text("Rămâi") } }, title = { Text(state.operator ?: "Operator") }, text = {
                Text(if (state.operator != null) "Sesiunea se închide automat după 7 zile fără rețea sau după inactivitate în modul nomad." else "Deschide sesiunea la pornirea aplicației, prin login online sau PIN local.")
            })
            if (alegeStergerea) AlertDialog(
                onDismissRequest = { alegeStergerea = false },
                confirmButton = { TextButton(onClick = { alegeStergerea = false; modStergere = true }) { Text("Șterge produse") } },
                dismissButton = { ClassicGridLayoutClearDialogContent(config, actions, alegeStergereaState, modStergereState, confirmaGolireaState)() },
                title = { Text("Confirmare ștergere produse") },
                text = { Text("Alege dacă vrei să ștergi un singur produs anulat sau toată lista curentă.") }
            )
            if (confirmaGolirea) PasswordDialog("Golire bon", "Ștergerea întregului bon cere parola.", { Parole.verifica(it, config.deletePasswordHash) }, { actions.onClear(); confirmaGolirea = false }, { confirmaGolirea = false })
            linieDeSters?.let { id ->
                PasswordDialog("Ștergere produs", "Scoaterea unui produs dintr-un bon deschis cere parola.", { Parole.verifica(it, config.deletePasswordHash) }, { actions.onStergeLinia(id); linieDeSters = null }, { linieDeSters = null })
            }
            if (railIndex == 1) {
            // Reports replace the whole sale column and receive only the configured currency.
            ReportsRoute(config.currency, Modifier.fillMaxHeight())
        } else {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Typing clears any not-found banner. Submitting hides the on-screen search
                // keyboard and scans the text with the pending quantity.
                PosTopBar(
                    query = state.query,
                    placeholder = "Caută produs, cod de bare sau SKU…",
                    onQueryChange = { codNegasit = null; actions.onQuery(it) },
                    onScanSubmit = { barcode ->
                        cautare.inchideTastatura()
                        if (actions.onScan(barcode, cantitate)) {
                            // After a successful scan, the query, quantity and banner are all
                            // reset so the next scan starts clean.
                            actions.onQuery("")
                            cantitate = Qty.ONE
                            codNegasit = null
                        } else {
                            // On a miss, the query and quantity are kept, so the cashier can
                            // correct the code. The banner names the code that failed.
                            codNegasit = barcode
                        }
                    },
                    onSettings = actions.onSettings,
                    cautare = cautare,
                    trailing = { ScannerButtonContent(camera)() },
                    actions = { QuantityRowContent(config, cantitateState, tastaturaState, showWeighState)() }
                )
                // This prompt is checked against the master hash, not the delete hash. Success
                // unlocks reports, closes the prompt and switches to rail 1.
                if (cereParolaRapoarte) PasswordDialog("Rapoarte blocate", "Istoricul vânzărilor și ștergerile sunt protejate cu parola master.", { Parole.verifica(it, config.masterPasswordHash) }, { rapoarteDeblocate = true; cereParolaRapoarte = false; railIndex = 1 }, { cereParolaRapoarte = false })
                // Leaves per-line delete mode as soon as the receipt has no lines. The write
                // happens during composition, so the next recomposition already sees false.
                if (modStergere && state.lines.isEmpty()) modStergere = false
                // The weight in kg becomes the pending quantity through Qty.of and is also passed
                // to onWeight. For example, confirming 0.5 makes the next add use Qty.of(0.5).
                if (showWeigh) WeighDialog(onDismiss = { showWeigh = false }, onConfirm = { kg -> showWeigh = false; cantitate = Qty.of(kg); actions.onWeight(kg) })
                // Camera scans use the same onScan and pending quantity as typed ones. A hit
                // resets the quantity and banner, and a miss leaves both as they are.
                PanouScanerCamera(stare = camera, onCod = { barcode -> actions.onScan(barcode, cantitate).also { if (it) { cantitate = Qty.ONE; codNegasit = null } } }, modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(max = 560.dp), inaltime = 200.dp)
                // Shown only while codNegasit holds a code, that is, after a failed typed or
                // submitted scan and before the next edit or successful add.
                codNegasit?.let { code -> Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) { Text("Codul $code nu există în catalog și nu poate fi adăugat la bon.", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) } }
                // Category chips are optional. Favourites on the rail still select categories when
                // the chips are hidden.
                if (config.showCategoryChips) {
                    CategoryChips(
                        categories = state.categories,
                        selectedId = state.selectedCategoryId,
                        onSelect = actions.onCategorySelect,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
                // A tap adds the product with the pending quantity and then resets it. After
                // weighing 0.5 kg, one tap adds with Qty.of(0.5) and the next tap uses Qty.ONE.
                ProductGrid(
                    products = products,
                    config = config,
                    onProductClick = { produs -> actions.onProductWithQty(produs, cantitate); cantitate = Qty.ONE },
                    modifier = Modifier.weight(1f),
                    emptyText = state.catalogHint
                )
                // The key handlers edit state.query directly by appending a character, dropping
                // the last one or clearing it. Enter scans the whole query and closes the keyboard
                // whether or not the scan hit. A failed Enter does not set the banner.
                if (showPosKeyboard) PosKeyboard(
                    onCaracter = { actions.onQuery(state.query + it) },
                    onSterge = { actions.onQuery(state.query.dropLast(1)) },
                    onGolire = { actions.onQuery("") },
                    onEnter = { if (actions.onScan(state.query, cantitate)) { actions.onQuery(""); cantitate = Qty.ONE; codNegasit = null }; showPosKeyboard = false },
                    onInchide = { showPosKeyboard = false }
                )
            }
        } }
        // The cart is fixed at 392 dp. While stergereLockata is set, removing a single line goes
        // through the password dialog. Payment is enabled only while the receipt has lines.
        val cartPane: @Composable () -> Unit = { CartPanel(title = "", subtitle = "${state.lines.size} articole · ${config.registerName}", lines = state.lines, totals = totals, config = config, onQtyChange = actions.onQtyChange, modifier = Modifier.width(392.dp).fillMaxHeight(), bonuri = listOf(1, 2, 3), bonActiv = state.bonActiv, onSelectBon = actions.onSelectBon, modStergere = modStergere, onStergeLinia = { id -> if (config.stergereLockata) linieDeSters = id else actions.onStergeLinia(id) }, headerTrailing = { ClassicGridCartDeleteButton(state, modStergereState, alegeStergereaState)() }, onObservatie = actions.onObservatie) { Button(enabled = config.fiscalEnabled, onClick = { showCashInOut = true }, modifier = Modifier.fillMaxWidth()) { Text("Încasare / Depunere") }; CashInOutDialog(visible = showCashInOut, onDismiss = { showCashInOut = false }, onConfirm = { (in_, suma) -> actions.onCashInOut(in_, suma); showCashInOut = false }); StatusBar(starea = stareCasa, motivIndisponibila = motivCasa, onClick = { if (stareCasa == StareCasaRail.INDISPONIBILA) actions.onReconecteazaCasa(); sheetCasa = true }, modifier = Modifier.fillMaxWidth()); CartPanelContent(state, config, totals, actions, stareCasa ?: StareCasaRail.INACTIVA, motivCasa, sheetCasaState, interogare, showDiscount, showPayment, colors) } }
        // Only the order changes here: the main pane always takes the remaining width with weight
        // 1, and the cart keeps its fixed width on either side.
        if (config.effectiveCartOnLeft) { cartPane(); VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant); Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { mainPane() } }
        else { Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { mainPane() }; VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant); cartPane() }
    }
}
