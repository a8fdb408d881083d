/*
 * Builds the phone-sized point-of-sale screen in Compose. `TelefonLayout` keeps every piece of
 * screen-local UI state as remembered flags. It draws a header through `AntetTelefon`, then one of
 * four bodies: reports, the scan results list, the inline receipt for scan mode, or the product
 * grid with the `BaraBon` summary bar. A sliding receipt sheet is stacked over that body, and
 * dialogs composed after the main `Box` open and close by reading those same flags. Products go to
 * `PosActions` together with a pending quantity. The scan, grid and results-list paths reset that
 * quantity to one after use, and the weighing dialog sets it. Several flags are kept as
 * `MutableState` objects, not only as delegated vars, so that helper composables can read and
 * write the same state.
 */
package ro.evvarel.pos.ui.layouts

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.format
import ro.evvarel.pos.core.sumQty
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.CartPanel
import ro.evvarel.pos.ui.common.CategoryChips
import ro.evvarel.pos.ui.common.DiscountDialog
import ro.evvarel.pos.ui.common.InterogarePretDialog
import ro.evvarel.pos.ui.common.PanouScanerCamera
import ro.evvarel.pos.ui.common.PasswordDialog
import ro.evvarel.pos.ui.common.PaymentDialog
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.ProductGrid
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.common.WeighDialog
import ro.evvarel.pos.ui.common.rememberCautareController
import ro.evvarel.pos.ui.common.rememberScanerCamera
import ro.evvarel.pos.ui.reports.ReportsRoute
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * Layout pentru telefon: antet, căutare, scaner cu camera și, după mod,
 * lista de rezultate a scanării, bonul (mod scanare) sau grila de produse
 * cu bara de bon. Bonul complet se deschide ca panou glisant peste ecran.
 */
@Composable
fun TelefonLayout(
    state: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    products: List<Product>,
    actions: PosActions,
    modifier: Modifier = Modifier,
    stare: StareCasaRail? = null,
    detaliiCasa: String? = null,
    context: ContextMasa? = null,
    scanMode: Boolean = false,
) {
    // Status colours from the theme's composition local. They are used for the pay buttons here
    // and read again inside the table-state label.
    val status = LocalPosStatusColors.current
    // Scope tied to this composable's lifetime, handed to the search controller on the next line.
    val scope = rememberCoroutineScope()
    val search = rememberCautareController(scope)
    // While true, the reports route replaces the search field, camera and body. It also changes
    // the header title and back action, and it hides the receipt sheet.
    var rapoarteDeschise by remember { mutableStateOf(false) }
    var showMeniu by remember { mutableStateOf(false) }
    // The `MutableState` object is kept so that `TelefonLayoutAnimatedContent` can open or close
    // the sheet. `showBonSheet` delegates to this same object, so writes from either side are seen
    // by both.
    val bonSheetState = remember { mutableStateOf(false) }
    var showBonSheet by bonSheetState
    // Cantitatea pe care o ia următorul produs adăugat; revine la 1 după fiecare produs pus în bon.
    var qtyPending by remember { mutableStateOf(Qty.ONE) }
    // Cleared on every edit of the search field. While it is non-null, an error banner shows under
    // the camera panel.
    var eroareScanare by remember { mutableStateOf<String?>(null) }

    // Camera pornește singură doar în modul scanare, dacă terminalul o cere.
    val cameraState = rememberScanerCamera(scanMode && config.scanFirstCameraAuto)
    /** Lista de rezultate a scanării. */
    var listaScanareDeschisa by remember { mutableStateOf(false) }
    // Reruns whenever scan mode or the query text changes. In scan mode an empty query closes the
    // results list, for example after the search text is erased, which brings the inline receipt
    // back. It never opens the list.
    LaunchedEffect(scanMode, state.query) {
        if (scanMode && state.query.isEmpty()) listaScanareDeschisa = false
    }

    // Passed as an object to the two button helpers of the register dialog so they can close it
    // themselves.
    val showCasaState = remember { mutableStateOf(false) }
    var showCasa by showCasaState
    // True while the confirmation for switching to another receipt slot is shown.
    var showBonNou by remember { mutableStateOf(false) }
    // Rapoartele (istoric și ștergeri), protejate cu parola master.
    var rapoarteDeblocate by remember { mutableStateOf(false) }
    // True while the master-password dialog guarding the reports is shown.
    var rapoartePass by remember { mutableStateOf(false) }
    // Controls the "Golire bon" confirmation. It is shared with `StergereModButton` and
    // `StergereActionsRow`, which close it from their own buttons.
    val pendingClearState = remember { mutableStateOf(false) }
    var pendingClearConfirm by pendingClearState
    // Edit mode of the cart panel. It is handed to both `CartPanel` calls and to the clearing
    // helpers, which can switch it on from the confirmation dialog.
    val modEditareState = remember { mutableStateOf(false) }
    var modEditare by modEditareState
    // Id of a receipt line waiting for the delete password. A non-null value composes the password
    // dialog near the end of `TelefonLayout`.
    val linieDeStersState = remember { mutableStateOf<Long?>(null) }
    var linieDeSters by linieDeStersState
    // Shown only after the user picks a full clear in the confirmation dialog. The flag is passed
    // to `StergereActionsRow`, which can set it.
    val clearOrderPassState = remember { mutableStateOf(false) }
    var clearOrderPass by clearOrderPassState
    // True while the weighing dialog is open. A confirmed weight becomes the pending quantity.
    var showCantarire by remember { mutableStateOf(false) }
    // Payment dialog flag, kept as an object so the table variant of the receipt sheet can open
    // payment too.
    val plataState = remember { mutableStateOf(false) }
    var showPlata by plataState
    // Discount dialog flag, shared the same way as `plataState`.
    val discountState = remember { mutableStateOf(false) }
    var showDiscount by discountState
    // True while the price-inquiry dialog is open.
    var showInterogare by remember { mutableStateOf(false) }

    // Asks for the master password only when `config.masterLockat` is set and reports have not yet
    // been unlocked. `rapoarteDeblocate` is remembered, so after one correct password any later
    // opening in this composition goes straight to the reports.
    fun deschideRapoarte() {
        if (config.masterLockat && !rapoarteDeblocate) {
            rapoartePass = true
        } else {
            rapoarteDeschise = true
        }
    }

    // Butonul înapoi închide pe rând: lista de scanare → bonul → rapoartele;
    // cu context de masă, revine la mese.
    BackHandler(showBonSheet || listaScanareDeschisa || rapoarteDeschise || context != null) {
        // The first true branch wins. With both the results list and the sheet open, one press
        // closes only the list, and a second press closes the sheet. The handler is enabled only
        // when one of these conditions holds, so otherwise the press goes to the next handler.
        when {
            listaScanareDeschisa -> inchideLista(state, actions) { listaScanareDeschisa = false }
            showBonSheet -> showBonSheet = false
            rapoarteDeschise -> rapoarteDeschise = false
            context != null -> context.onInapoi?.invoke()
        }
    }

    // Bon gol → modul de editare se închide de la sine.
    if (modEditare && state.lines.isEmpty()) {
        modEditare = false
    }

    // Cantitățile deja puse în bon, per produs, afișate pe grilă.
    val orderedCounts = remember(state.lines) {
        // Lines of the same product are merged by product id. For example, two lines with
        // quantities 1 and 0.5 give one entry holding the formatted sum 1.5. The map is recomputed
        // only when `state.lines` changes.
        state.lines.groupBy { it.product.id }
            .mapValues { (_, ls) -> ls.map { it.qty }.sumQty().format() }
    }

    // The column holds the normal screen. The `AnimatedVisibility` after it is drawn later in the
    // same `Box`, so the receipt sheet lies on top of the column.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title precedence is reports first, then the table number, then the register name.
            val heroTitle = when {
                rapoarteDeschise -> "Rapoarte"
                context != null -> "Masa ${context.numar}"
                else -> config.registerName
            }
            val operatorSubtitle = state.operator
            // The subtitle and the state label exist only when a table context is present and
            // reports are closed.
            val heroSub = if (!rapoarteDeschise && context != null) context.descriere else null
            val etichetaMasa: (@Composable () -> Unit)? =
                if (!rapoarteDeschise && context != null) {
                    { EtichetaStareMasa(context.stare) }
                } else {
                    null
                }
            // The trailing lambda supplies the dropdown items. The header itself only decides when
            // the menu is shown.
            AntetTelefon(
                titlu = heroTitle,
                operator = operatorSubtitle,
                stare = stare,
                onInapoi = when {
                    // With reports open, back closes them. At a table it uses the context's own
                    // callback. Otherwise a null value tells the header to draw no back button.
                    rapoarteDeschise -> {
                        { rapoarteDeschise = false }
                    }
                    context != null -> context.onInapoi
                    else -> null
                },
                onCasa = {
                    if (stare == StareCasaRail.INDISPONIBILA) {
                        // When the register is marked unavailable, a reconnect is requested before
                        // the details dialog opens. The dialog opens in both cases.
                        actions.onReconecteazaCasa()
                    }
                    showCasa = true
                },
                meniuDeschis = showMeniu,
                onMeniu = { showMeniu = it },
                subtitlu = heroSub,
                eticheta = etichetaMasa,
                laMasa = context != null,
                textInapoi = if (!rapoarteDeschise && context != null) "Înapoi la mese" else "Înapoi la vânzare",
                inapoiEvidentiat = !rapoarteDeschise && context != null,
            ) {
                // Each menu item closes the menu first, then sets its own flag. Reports go through
                // the password gate in `deschideRapoarte`.
                DropdownMenuItem(
                    text = { Text("Rapoarte") },
                    onClick = {
                        showMeniu = false
                        deschideRapoarte()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Interogare preț") },
                    onClick = {
                        showMeniu = false
                        showInterogare = true
                    },
                )
                DropdownMenuItem(
                    text = { Text("Cântărire") },
                    onClick = {
                        showMeniu = false
                        showCantarire = true
                    },
                )
                // Opens a confirmation dialog and does not switch slots directly. The switch
                // happens in the `showBonNou` dialog.
                DropdownMenuItem(
                    text = { Text("Bon nou") },
                    onClick = {
                        showMeniu = false
                        showBonNou = true
                    },
                )
            }

            if (rapoarteDeschise) {
                // `weight(1f)` lets the reports fill the space left under the header in the
                // column.
                ReportsRoute(config.currency, Modifier.weight(1f))
            } else {
                Surface(color = MaterialTheme.colorScheme.surface) {
                    // The field shows `state.query`, not local text. Each keystroke clears the
                    // scan error and goes through `actions.onQuery`, so the field shows only what
                    // the state holds.
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = {
                            eroareScanare = null
                            actions.onQuery(it)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        singleLine = true,
                        placeholder = { Text(if (scanMode) "Scanează sau caută" else "Caută produs") },
                    )
                }
                // The camera callback adds the scanned code with the pending quantity and returns
                // the result to the panel. The quantity resets only on success, so a failed scan
                // keeps, for example, a weighed quantity for the next try.
                PanouScanerCamera(cameraState, { cod ->
                    val adaugat = actions.onScan(cod, qtyPending)
                    if (adaugat) {
                        qtyPending = Qty.ONE
                    }
                    adaugat
                })
                // Banner drawn only while an error message is set, full width, in the error
                // container colours.
                eroareScanare?.let { mesaj ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Text(
                            mesaj,
                            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Picks the body. Scan mode with the list open shows the results. Scan mode alone
                // shows the inline receipt. Without scan mode it shows the category chips, the
                // grid and the receipt bar.
                if (scanMode && listaScanareDeschisa) {
                    // Picking a product here always resets the pending quantity, because the add
                    // has no boolean result to check, unlike a scan.
                    ListaProduseScanare(
                        state = state,
                        config = config,
                        list = products,
                        onProduct = { product ->
                            actions.onProductWithQty(product, qtyPending)
                            qtyPending = Qty.ONE
                        },
                        onCategorySelect = actions.onCategorySelect,
                        onClose = { inchideLista(state, actions) { listaScanareDeschisa = false } },
                        modifier = Modifier.weight(1f),
                    )
                } else if (scanMode) {
                    // The arguments are positional, so their order must match `CartPanel`'s
                    // parameters. The deletion lambda sends the line id to the password dialog
                    // when `config.stergereLockata` is set, and otherwise deletes at once.
                    CartPanel(
                        "",
                        articoleText(state.lines.size) + " · " + config.registerName,
                        state.lines,
                        totals,
                        config,
                        Modifier.weight(1f).fillMaxWidth(),
                        actions.onQtyChange,
                        listOf(1, 2, 3),
                        state.bonActiv,
                        actions.onSelectBon,
                        modEditare,
                        { id ->
                            if (config.stergereLockata) {
                                linieDeSters = id
                            } else {
                                actions.onStergeLinia(id)
                            }
                        },
                        {
                            // The header action appears only with lines. In edit mode it reads
                            // "Gata" and leaves edit mode. Otherwise it opens the clear
                            // confirmation rather than clearing.
                            if (state.lines.isNotEmpty()) {
                                TextButton(onClick = {
                                    if (modEditare) modEditare = false else pendingClearConfirm = true
                                }) {
                                    Text(if (modEditare) "Gata" else "Golește")
                                }
                            }
                        },
                        false,
                        true,
                        actions.onObservatie,
                    ) {
                        // Footer with three equal-width buttons of 48 dp height. Only "Produse"
                        // stays enabled on an empty receipt.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Opens the scan results list in place of the inline receipt.
                            PosOutlinedButton(
                                { listaScanareDeschisa = true },
                                Modifier.weight(1f).height(48.dp),
                                true,
                            ) { Text("Produse") }
                            PosOutlinedButton(
                                { showDiscount = true },
                                Modifier.weight(1f).height(48.dp),
                                state.lines.isNotEmpty(),
                            ) { Text("Discount") }
                            // Payment can open only with lines. The dialog below checks the same
                            // condition again.
                            Button(
                                onClick = { showPlata = true },
                                modifier = Modifier.weight(1f).height(48.dp),
                                enabled = state.lines.isNotEmpty(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = status.success,
                                    contentColor = status.onSuccess,
                                ),
                            ) { Text("Încasează") }
                        }
                    }
                } else {
                    // Chips are optional, driven by `config.showCategoryChips`.
                    if (config.showCategoryChips) {
                        val chipsPadding = Modifier.padding(0.dp, 10.dp)
                        CategoryChips(
                            state.categories,
                            state.selectedCategoryId,
                            actions.onCategorySelect,
                            chipsPadding,
                        )
                    }
                    val gridHint = state.catalogHint
                    // The configured column count is clamped. For example, 1 becomes 2 and 6
                    // becomes 4.
                    val phoneCols = config.gridColoaneTelefon.coerceIn(2, 4)
                    // The grid gets the per-product ordered quantities computed above. Each tap
                    // adds with the pending quantity and then resets it to one.
                    ProductGrid(
                        products,
                        config,
                        { product ->
                            actions.onProductWithQty(product, qtyPending)
                            qtyPending = Qty.ONE
                        },
                        Modifier.weight(1f),
                        phoneCols,
                        gridHint,
                        true,
                        orderedCounts,
                    )
                    // Cu bucătărie și produse netrimise, acțiunea principală trimite comanda.
                    val quickModeMasa = context != null && context.bucatarie && context.deTrimis > 0
                    val articole = state.lines.size
                    val totalText = totals.total.format(config.currency)
                    val areLinii = state.lines.isNotEmpty()
                    // Send uses the theme's primary colours, and payment uses the success colours,
                    // so the two actions look different.
                    val containerColor = if (quickModeMasa) MaterialTheme.colorScheme.primary else status.success
                    val contentColor = if (quickModeMasa) MaterialTheme.colorScheme.onPrimary else status.onSuccess
                    val onTap = { showBonSheet = true }
                    // In quick mode the action calls the table's send callback if one is set.
                    // Otherwise it opens payment.
                    val onActiune: () -> Unit = {
                        if (quickModeMasa) {
                            context?.onTrimite?.invoke()
                        } else {
                            showPlata = true
                        }
                    }
                    val numarMasa = context?.numar
                    // Example: with 3 items waiting for the kitchen, the label reads "Trimite 3".
                    val label = if (quickModeMasa) {
                        "Trimite ${context?.deTrimis}"
                    } else {
                        "Încasează"
                    }
                    // Tapping anywhere on the bar opens the receipt sheet. The main button is
                    // enabled only while the receipt has lines.
                    BaraBon(
                        articole = articole,
                        total = totalText,
                        activa = areLinii,
                        containerColor = containerColor,
                        contentColor = contentColor,
                        onTap = onTap,
                        onActiune = onActiune,
                        numarMasaPastila = numarMasa,
                        labelPrincipal = label,
                    )
                }
            }
        }

        // Panoul cu bonul complet; zona de deasupra lui îl închide la atingere.
        AnimatedVisibility(
            visible = showBonSheet && !rapoarteDeschise,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // La masa, panoul bonului are actiunile mesei (bucatarie, nota de plata).
            if (context != null) TelefonLayoutAnimatedContent(bonSheetState, context, state, actions, config, totals, modEditareState, linieDeStersState, pendingClearState, status, discountState, plataState)(this)
            else Column(Modifier.fillMaxSize()) {
                // The top 15% of the height is a transparent tap zone that closes the sheet. The
                // 0.15 and 0.85 weights split the full height between that zone and the sheet.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(0.15f)
                        .clickable { showBonSheet = false },
                )
                // Raised surface so the sheet is set apart from the grid beneath it.
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(0.85f),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 8.dp,
                ) {
                    Column(Modifier.fillMaxSize()) {
                        // Same receipt panel as scan mode, but the footer has only "Discount" and
                        // "Încasează" and no "Produse" button.
                        CartPanel(
                            "",
                            articoleText(state.lines.size) + " · " + config.registerName,
                            state.lines,
                            totals,
                            config,
                            Modifier.weight(1f).fillMaxWidth(),
                            actions.onQtyChange,
                            listOf(1, 2, 3),
                            state.bonActiv,
                            actions.onSelectBon,
                            modEditare,
                            { id ->
                                if (config.stergereLockata) {
                                    linieDeSters = id
                                } else {
                                    actions.onStergeLinia(id)
                                }
                            },
                            {
                                if (state.lines.isNotEmpty()) {
                                    TextButton(onClick = {
                                        if (modEditare) modEditare = false else pendingClearConfirm = true
                                    }) {
                                        Text(if (modEditare) "Gata" else "Golește")
                                    }
                                }
                            },
                            false,
                            true,
                            actions.onObservatie,
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                PosOutlinedButton(
                                    { showDiscount = true },
                                    Modifier.weight(1f).height(48.dp),
                                    state.lines.isNotEmpty(),
                                ) { Text("Discount") }
                                Button(
                                    onClick = { showPlata = true },
                                    modifier = Modifier.weight(1f).height(48.dp),
                                    enabled = state.lines.isNotEmpty(),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = status.success,
                                        contentColor = status.onSuccess,
                                    ),
                                ) { Text("Încasează") }
                            }
                        }
                        if (context != null) {
                            ActiuniMasa(
                                context,
                                { context.onTrimite?.invoke() },
                                { showPlata = true },
                            )
                        }
                    }
                }
            }
        }
    }

    // Every dialog below sits outside the `Box` and is composed only while its flag holds. Closing
    // a dialog means resetting that flag.
    if (showCasa) {
        // Shown details come from `detaliiCasa` when given. Otherwise only `INDISPONIBILA` gives
        // the "not responding" text, and any other state, including null, gives the "connected"
        // text.
        AlertDialog(
            onDismissRequest = { showCasa = false },
            confirmButton = { TelefonLayoutArataCasaButton(actions, showCasaState)() },
            dismissButton = { TelefonLayoutArataCasaDismissButton(showCasaState)() },
            title = { Text("Casa de marcat") },
            text = {
                Text(
                    detaliiCasa
                        ?: if (stare == StareCasaRail.INDISPONIBILA) "Casa de marcat nu răspunde." else "Casa de marcat este conectată."
                )
            },
        )
    }
    // Cycles through receipt slots 1, 2, 3 and back. For example, slot 3 goes to 1 and slot 2 goes
    // to 3. The message tells the user the current receipt stays open.
    if (showBonNou) {
        AlertDialog(
            onDismissRequest = { showBonNou = false },
            confirmButton = {
                TextButton(onClick = {
                    actions.onSelectBon(if (state.bonActiv >= 3) 1 else state.bonActiv + 1)
                    showBonNou = false
                }) { Text("Bon nou") }
            },
            dismissButton = {
                TextButton(onClick = { showBonNou = false }) { Text("Renunță") }
            },
            title = { Text("Bonul ${state.bonActiv}") },
            text = { Text("Bonul curent rămâne deschis (${articoleText(state.lines.size)}).") },
        )
    }
    // A correct master password unlocks the reports for this composition, closes the dialog and
    // opens the reports in one step.
    if (rapoartePass) {
        PasswordDialog(
            "Rapoarte blocate",
            "Istoricul vânzărilor și ștergerile sunt protejate cu parola master.",
            { Parole.verifica(it, config.masterPasswordHash) },
            {
                rapoarteDeblocate = true
                rapoartePass = false
                rapoarteDeschise = true
            },
            { rapoartePass = false },
        )
    }
    // The confirm and dismiss slots come from helpers that share the clearing, edit-mode and
    // password states, so they can close this dialog and go on from it.
    if (pendingClearConfirm) {
        AlertDialog(
            onDismissRequest = { pendingClearConfirm = false },
            confirmButton = { StergereModButton(pendingClearState, modEditareState) },
            dismissButton = { StergereActionsRow(config, actions, pendingClearState, modEditareState, clearOrderPassState) },
            title = { Text("Golire bon") },
            text = { Text("Ștergi tot bonul sau alegi produsele de scos?") },
        )
    }
    // The whole receipt is cleared only after the delete password is checked against
    // `config.deletePasswordHash`. Cancelling just closes the dialog.
    if (clearOrderPass) {
        PasswordDialog(
            "Golire bon",
            "Ștergerea întregului bon cere parola.",
            { Parole.verifica(it, config.deletePasswordHash) },
            {
                actions.onClear()
                clearOrderPass = false
            },
            { clearOrderPass = false },
        )
    }
    // The id is captured from the pending value. Success deletes that exact line and clears the
    // pending id, and cancel only clears it.
    linieDeSters?.let { id ->
        PasswordDialog(
            "Ștergere produs",
            "Scoaterea unui produs dintr-un bon deschis cere parola.",
            { Parole.verifica(it, config.deletePasswordHash) },
            {
                actions.onStergeLinia(id)
                linieDeSters = null
            },
            { linieDeSters = null },
        )
    }
    // A confirmed weight closes the dialog, becomes the pending quantity through `Qty.of`, and is
    // also reported through `onWeight`. The next product added takes that quantity.
    if (showCantarire) {
        WeighDialog(
            { showCantarire = false },
            { greutate ->
                showCantarire = false
                qtyPending = Qty.of(greutate)
                actions.onWeight(greutate)
            },
        )
    }
    // The inquiry adds products with its own quantity and leaves `qtyPending` untouched.
    if (showInterogare) {
        InterogarePretDialog(
            state.catalog,
            state.categories,
            config,
            { showInterogare = false },
            { produs, qty -> actions.onProductWithQty(produs, qty) },
        )
    }
    // Receives the current manual percentage and tip so it can show them. It reports changes
    // through the bill, line, clear and tip callbacks.
    if (showDiscount) {
        DiscountDialog(
            config,
            state.lines,
            state.manualDiscountPercent,
            { showDiscount = false },
            actions.onDiscountBon,
            actions.onDiscountLinie,
            actions.onStergeDiscounturi,
            state.bacsis,
            // Bacșișul se calculează pe totalul de după discount.
            totals.subtotal.minus(totals.discount),
            actions.onBacsis,
        )
    }
    // The payment dialog is composed only while the receipt has lines, even if showPlata is still
    // true.
    if (showPlata && state.lines.isNotEmpty()) {
        // Confirming closes both the dialog and the receipt sheet before payment is handed to
        // `onPlata`. The amount shown is `totals.total`.
        PaymentDialog(
            config,
            totals.total,
            { showPlata = false },
            { plata, factura, cif ->
                showPlata = false
                showBonSheet = false
                actions.onPlata(plata, factura, cif)
            },
        )
    }
}

/** Scanare: închide lista și golește căutarea. */
private fun inchideLista(
    state: PosUiState,
    actions: PosActions,
    close: () -> Unit,
) {
    // Closes the list first, then clears the query only if it has text. This avoids a needless
    // `onQuery("")` call when the field is already empty.
    close()
    if (state.query.isNotEmpty()) {
        actions.onQuery("")
    }
}

/** Pluralizarea numărului de articole din bon. */
internal fun articoleText(count: Int): String =
    if (count == 1) "1 articol" else "$count articole"

/**
 * Phone header. It shows an optional back button, a title with subtitle and operator, an optional
 * label, the register button (only away from a table) and the overflow menu whose items come from
 * the caller.
 */
@Composable
fun AntetTelefon(
    titlu: String,
    operator: String?,
    stare: StareCasaRail?,
    onInapoi: (() -> Unit)?,
    onCasa: () -> Unit,
    meniuDeschis: Boolean,
    onMeniu: (Boolean) -> Unit,
    subtitlu: String? = null,
    eticheta: (@Composable () -> Unit)? = null,
    laMasa: Boolean = false,
    textInapoi: String = "Înapoi la vânzare",
    inapoiEvidentiat: Boolean = false,
    meniuItems: @Composable () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // A null `onInapoi` means no back button. Emphasis switches its colour from muted to
            // primary.
            if (onInapoi != null) {
                TextButton(onClick = onInapoi) {
                    Text(
                        textInapoi,
                        color = if (inapoiEvidentiat) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(titlu, style = MaterialTheme.typography.titleMedium)
                    // Nulls are skipped and the rest are joined with " · ". If both are null the
                    // text is empty and the detail line is not drawn.
                    val detalii = listOfNotNull(subtitlu, operator).joinToString(" · ")
                    if (detalii.isNotEmpty()) {
                        Text(
                            detalii,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                eticheta?.invoke()
                // The register button is hidden at a table. It turns the error colour when the
                // register is marked unavailable.
                if (!laMasa) {
                    TextButton(onClick = onCasa) {
                        Text(
                            "Casa",
                            color = if (stare == StareCasaRail.INDISPONIBILA) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The `Box` anchors the dropdown to the "⋯" button. Whether the menu is open is
                // held by the caller and changed only through `onMeniu`.
                Box {
                    TextButton(onClick = { onMeniu(true) }) { Text("⋯") }
                    DropdownMenu(expanded = meniuDeschis, onDismissRequest = { onMeniu(false) }) {
                        meniuItems()
                    }
                }
            }
        }
    }
}

/**
 * Bottom summary bar with an optional table pill, the item count with the total, and one main
 * action whose label and colours the caller picks.
 */
@Composable
private fun BaraBon(
    articole: Int,
    total: String,
    activa: Boolean,
    containerColor: Color,
    contentColor: Color,
    onTap: () -> Unit,
    onActiune: () -> Unit,
    numarMasaPastila: String? = null,
    labelPrincipal: String = "Încasează",
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        // The whole row is clickable and calls `onTap`. The button has its own click handler, so
        // presses on it call `onActiune`.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onTap)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The rounded pill with the table number is drawn only when a number is given.
            if (numarMasaPastila != null) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Text(
                        numarMasaPastila,
                        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    articoleText(articole),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(total, style = MaterialTheme.typography.titleMedium)
            }
            // Disabled when `activa` is false. In `TelefonLayout` that means the receipt has no
            // lines.
            Button(
                onClick = onActiune,
                modifier = Modifier.height(48.dp),
                enabled = activa,
                colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor,
                    contentColor = contentColor,
                ),
            ) {
                Text(labelPrincipal)
            }
        }
    }
}

/**
 * Maps each table state to a text, a background and a content colour. The `when` is used as an
 * expression, so it must cover every `OrderState` value.
 */
@Composable
fun EtichetaStareMasa(stare: OrderState) {
    val status = LocalPosStatusColors.current
    val (text, fundal, continut) = when (stare) {
        OrderState.FREE -> Triple("Liberă", status.successContainer, status.onSuccessContainer)
        OrderState.TO_PAY -> Triple("De plată", status.warningContainer, status.onWarningContainer)
        OrderState.SENT_TO_KITCHEN -> Triple(
            "La bucătărie",
            MaterialTheme.colorScheme.secondaryContainer,
            MaterialTheme.colorScheme.onSecondaryContainer,
        )
        OrderState.LATE -> Triple(
            "Întârziată",
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
        )
        // An open table uses the same error colours as a late one and differs only in its text.
        OrderState.OPEN -> Triple(
            "Ocupată",
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
        )
    }
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = fundal,
        contentColor = continut,
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Table action row. It can send to the kitchen and request the bill, and it shows a pending count
 * line when a kitchen is in use.
 */
@Composable
internal fun ActiuniMasa(
    masa: ContextMasa,
    onTrimite: () -> Unit,
    onNota: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The status line exists only for tables with a kitchen. It is highlighted while items are
        // waiting to be sent.
        if (masa.bucatarie) {
            Text(
                if (masa.deTrimis > 0) "De trimis la bucătărie: ${masa.deTrimis} buc."
                else "Totul a plecat la bucătărie.",
                color = if (masa.deTrimis > 0) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The kitchen button is present only with a kitchen, and enabled only while `deTrimis`
            // is above zero.
            if (masa.bucatarie) {
                PosOutlinedButton(
                    onTrimite,
                    Modifier.weight(1f).height(48.dp),
                    masa.deTrimis > 0,
                ) { Text("Trimite la bucătărie") }
            }
            // Nota nu se mai cere pentru o masă aflată deja la plată.
            PosOutlinedButton(
                onNota,
                Modifier.weight(1f).height(48.dp),
                masa.stare != OrderState.TO_PAY,
            ) { Text("Nota de plată") }
        }
    }
}

/**
 * Scan results panel with a title row and close button, optional category chips, and a grid fixed
 * at two columns.
 */
@Composable
private fun ListaProduseScanare(
    state: PosUiState,
    config: PosConfig,
    list: List<Product>,
    onProduct: (Product) -> Unit,
    onCategorySelect: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Rezultate",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                TextButton(onClick = onClose) { Text("Închide") }
            }
            if (config.showCategoryChips) {
                CategoryChips(
                    state.categories,
                    state.selectedCategoryId,
                    onCategorySelect,
                    Modifier.padding(vertical = 10.dp),
                )
            }
            // An empty ordered-counts map is passed, so this grid gets no per-product quantities,
            // unlike the main grid.
            ProductGrid(
                list,
                config,
                onProduct,
                Modifier.weight(1f),
                2,
                state.catalogHint,
                true,
                emptyMap(),
            )
        }
    }
}
