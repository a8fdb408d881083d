/*
 * Builds the whole point-of-sale UI as one composable: it picks between activation, login and the
 * working screens, and resets an inactivity timestamp on every touch. Every input arrives as a
 * State or MutableState built elsewhere, and invoke reads each `.value`, so a change in any of
 * them recomposes the part that reads it. Screens are chosen by assigning `screen.value` from
 * callbacks, with no back stack. User actions go to the view models, which update the states and
 * so drive the next recomposition. In the main branch, global dialogs for fiscal work, network,
 * printing and warnings are drawn over whichever screen is active.
 */
package ro.evvarel.pos

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.atomic.AtomicLong

import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.license.LicenseUi
import ro.evvarel.pos.license.LicenseViewModel
import ro.evvarel.pos.net.Backend
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.net.OperatorSedona
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.PosScreen
import ro.evvarel.pos.ui.catalog.CatalogViewModel
import ro.evvarel.pos.ui.catalog.CategoriesRoute
import ro.evvarel.pos.ui.catalog.ProductsRoute
import ro.evvarel.pos.ui.catalog.VatRoute
import ro.evvarel.pos.ui.common.FiscalDialog
import ro.evvarel.pos.ui.common.IncasareInCursDialog
import ro.evvarel.pos.ui.common.LockScreen
import ro.evvarel.pos.ui.common.NetDialog
import ro.evvarel.pos.ui.common.PasswordDialog
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.license.ActivationScreen
import ro.evvarel.pos.ui.license.LicenseBanner
import ro.evvarel.pos.ui.settings.SettingsScreen

internal class PosAppContent(
    private val ultimaAtingere: AtomicLong,
    private val licenseVm: LicenseViewModel,
    private val config: PosConfig,
    private val vm: PosViewModel,
    private val licenta: State<LicenseUi>,
    private val posUiState: State<PosUiState>,
    private val operatoriSedona: State<List<OperatorSedona>>,
    private val loginSedona: State<LoginSedonaState>,
    private val eroareOperatoriSedona: State<String?>,
    private val screen: MutableState<Screen>,
    private val catalogVm: CatalogViewModel,
    private val tiparire: State<ConfigTiparire>,
    private val stareCasa: State<PosViewModel.StareCasa>,
    private val motivCasa: State<String?>,
    private val setariDeblocate: MutableState<Boolean>,
    private val operatieCasa: State<OperatieCasaState>,
    private val operators: State<OperatorsUiState>,
    private val gestiuni: State<List<Gestiune>>,
    private val fiscal: State<FiscalUiState>,
    private val net: State<NetUiState>,
) : (@Composable () -> Unit) {
    /**
     * Three mutually exclusive levels are checked in order: licence first, then operator login,
     * then the main screens. A missing licence therefore hides the login screen too, and the main
     * branch only runs with a valid licence and, when `config.cereAutentificare` is set, a
     * logged-in operator.
     */
    @Composable
    override fun invoke() {
        // The safe-drawing inset padding keeps every screen and the touch listener clear of system
        // bars and display cutouts. Only touches inside this padded area update the inactivity
        // time.
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                // Orice atingere reseteaza timer-ul de inactivitate;
                // evenimentele nu sunt consumate, doar ascultate.
                .pointerInput(Unit) {
                    // Runs once per gesture, then waits for the next one. Because the
                    // `pointerInput` key is `Unit`, this listener is set up once and never
                    // restarted by recomposition.
                    awaitEachGesture {
                        // With `requireUnconsumed = false`, a press still counts when a button or
                        // list underneath has already consumed it. That is why taps on any control
                        // reset the timer.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Writing through the AtomicLong makes the new time visible to code on any
                        // thread that reads it, without locking. The value is wall-clock
                        // milliseconds from `System.currentTimeMillis`.
                        ultimaAtingere.set(System.currentTimeMillis())
                        // Keeps listening for as long as the first finger stays down, so a long
                        // drag or a scroll counts as continuous activity and not only its start.
                        do {
                            // The Final pass sees each event after child composables have handled
                            // it, so this listener never changes what the children receive.
                            val event = awaitPointerEvent(PointerEventPass.Final)
                            // Every move while pressed refreshes the time. For example, a
                            // ten-second scroll leaves the timestamp at the moment the finger
                            // lifts, not at the moment it went down.
                            ultimaAtingere.set(System.currentTimeMillis())
                        } while (event.changes.any { it.id == down.id && it.pressed })
                    }
                },
        ) {
            // `poateVinde` is the only licence flag that gates the whole app. The other licence
            // fields, `poateGestiune` and `poateAlegeLayout`, only limit sections inside Settings.
            if (!licenta.value.poateVinde) {
                // Receives the current licence state, and each callback goes straight to the
                // licence view model. When a successful activation flips `poateVinde`,
                // recomposition replaces this screen with the login or main branch.
                ActivationScreen(
                    stare = licenta.value,
                    onActiveaza = { cheie, serverUrl -> licenseVm.activeaza(cheie, serverUrl) },
                    // Re-verificare fortata a licentei.
                    onVerifica = { licenseVm.verificaDacaEVremea(fortat = true) },
                    // The keyless trial request, sent to the server address alone.
                    onVerificaCheie = licenseVm::activeazaDemo,
                )
            } else if (config.cereAutentificare && posUiState.value.operator == null) {
                // Ecran de autentificare: operatori locali sau din Sedona.
                LaunchedEffect(
                    config.api.baseUrl,
                    config.api.registerName,
                    config.folosesteOperatoriSedona,
                ) {
                    // The effect restarts when the server base URL, the register name or the
                    // Sedona flag changes, so switching servers reloads the operator list. With
                    // the flag off, it does nothing.
                    if (config.folosesteOperatoriSedona) vm.incarcaOperatoriSedona()
                }
                // With Sedona operators turned off, an empty list is passed, so any list still
                // held in `operatoriSedona` from an earlier setting is never offered for login.
                val operatoriLogare = if (config.folosesteOperatoriSedona) {
                    // Reading `.value` here makes this branch recompose when the Sedona list
                    // finishes loading after the effect above.
                    operatoriSedona.value
                } else {
                    // An empty list here also feeds the `permisDemo` check below. With no local
                    // operators configured, turning Sedona off is therefore enough to enable that
                    // case.
                    emptyList()
                }
                // Fara operatori locali si fara operatori Sedona nu exista
                // niciun cont cu care sa se faca logarea.
                val permisDemo =
                    config.operatori.isEmpty() && operatoriLogare.isEmpty()
                // Local operators log in through `vm.login` and Sedona operators through
                // `vm.loginOperatorSedona`. `withMaster` and `masterEnabled` can differ. For
                // example, with no local operators, Sedona off and a blank master hash,
                // `permisDemo` is true, so `withMaster` is true while `masterEnabled` is false.
                // Server errors are only shown when Sedona operators are used. The program name is
                // read from the `BackendGestiune.curent` StateFlow, with a fixed fallback text
                // while the backend is `NECUNOSCUT`.
                LockScreen(
                    operatori = config.operatori,
                    withMaster = config.masterPasswordHash.isNotBlank() || permisDemo,
                    onLogin = { operator, cod -> vm.login(operator, cod) },
                    sedonaOperators = operatoriLogare,
                    loginState = loginSedona.value,
                    onOperatorSelected = { nume, cod -> vm.loginOperatorSedona(nume, cod) },
                    showError = config.folosesteOperatoriSedona,
                    serverError = eroareOperatoriSedona.value,
                    programName = BackendGestiune.curent
                        .collectAsStateWithLifecycle().value
                        .takeIf { it != Backend.NECUNOSCUT }
                        ?.eticheta ?: "programul de facturare",
                    onRetry = { vm.incarcaOperatoriSedona() },
                    masterEnabled = config.masterPasswordHash.isNotBlank(),
                )
            } else {
                // The licence banner sits above the content. Its tap handler goes directly to
                // Settings, where the password gate below still applies.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Banner de licenta; atingerea lui deschide Setarile.
                    LicenseBanner(
                        stare = licenta.value,
                        onApasa = { screen.value = Screen.SETTINGS },
                    )
                    // The weight gives the active screen all the height left under the banner, so
                    // screen content never pushes the banner off.
                    Box(Modifier.weight(1f)) {
                        // Navigation is just this `when` on `screen.value`. Any callback that
                        // assigns a new Screen swaps the whole content area on the next
                        // recomposition, and leaving a branch disposes the effects it started.
                        when (screen.value) {
                            // Ecranele de catalog se deschid din Setari si
                            // revin tot acolo.
                            Screen.POS -> {
                                // Conexiunea cu casa de marcat urmeaza
                                // configurarea casei.
                                DisposableEffect(
                                    config.fiscalDevice,
                                    config.fiscalTransport,
                                    config.fiscalEnabled,
                                ) {
                                    // Connecting happens each time the POS screen enters
                                    // composition, and again whenever the fiscal device, transport
                                    // or enabled flag changes.
                                    vm.conecteazaCasa()
                                    // Compose runs `onDispose` before restarting the effect for
                                    // new keys, so a configuration change always disconnects
                                    // before it reconnects. Leaving POS for Settings also
                                    // disconnects, and returning connects again.
                                    onDispose { vm.deconecteazaCasa() }
                                }
                                // Totals are recomputed on every recomposition. The product filter
                                // is cached and only re-runs when one of the listed keys changes,
                                // so a change to any other state field reuses the previous list.
                                // The handlers are wrapped in remember(vm) so the same lambda
                                // instances are passed for as long as vm is unchanged.
                                PosScreen(
                                    ui = posUiState.value,
                                    config = config,
                                    totals = PosViewModel.totals(
                                        posUiState.value.lines,
                                        config,
                                        posUiState.value.manualDiscountPercent,
                                        posUiState.value.bacsis,
                                    ),
                                    // Filtrarea catalogului se reface doar cand
                                    // se schimba datele de care depinde.
                                    visibleProducts = remember(
                                        posUiState.value.catalog,
                                        posUiState.value.categories,
                                        posUiState.value.selectedCategoryId,
                                        posUiState.value.query,
                                        posUiState.value.vanzari,
                                        config,
                                    ) { vm.visibleProducts(posUiState.value) },
                                    actions = PosActions(
                                        onQuery = remember(vm) { { s -> vm.setQuery(s) } },
                                        onProductClick = remember(vm) { { p -> vm.addProduct(p) } },
                                        onProductWithQty = remember(vm) { { p, cantitate -> vm.addProduct(p, cantitate ?: Qty.ONE) } },
                                        onQtyChange = remember(vm) { { lineId, cant -> vm.changeQty(lineId, cant) } },
                                        onCategorySelect = remember(vm) { { s -> vm.selectCategory(s) } },
                                        onOrderSelect = remember(vm) { { id -> vm.selectOrder(id) } },
                                        onSelectBon = remember(vm) { { nr -> vm.selectBon(nr) } },
                                        onStergeLinia = remember(vm) { { lineId -> vm.removeLine(lineId) } },
                                        onPay = remember(vm) { { tender -> vm.pay(tender) } },
                                        onPlata = remember(vm) { { plata, factura, motiv -> vm.pay(plata, factura, motiv) } },
                                        onLogout = remember(vm) { { vm.logout() } },
                                        onDiscountBon = remember(vm) { { procent -> vm.setDiscountPercent(procent) } },
                                        onDiscountLinie = remember(vm) { { lineId, procent -> vm.setDiscountLinie(lineId, procent) } },
                                        onStergeDiscounturi = remember(vm) { { vm.stergeDiscounturi() } },
                                        onScan = remember(vm) { { cod, cantitate -> vm.onBarcodeScanned(cod, cantitate ?: Qty.ONE) } },
                                        onBacsis = remember(vm) { { suma -> vm.setBacsis(suma) } },
                                        onObservatie = remember(vm) { { lineId, text -> vm.setObservatie(lineId, text) } },
                                        onMasa = remember(vm) { { masa -> vm.selecteazaMasa(masa) } },
                                        onDeschideMasa = remember(vm) { { masa -> vm.deschideMasa(masa) } },
                                        onWeight = { _: Double -> },
                                        onInchideMasa = remember(vm) { { vm.inchideMasa() } },
                                        onCereNota = remember(vm) { { vm.cereNota() } },
                                        onSendToKitchen = remember(vm) { { vm.trimiteLaBucatarie() } },
                                        onTiparesteNota = remember(vm) { { vm.tiparesteNotaComenzii() } },
                                        onTrimiteComanda = remember(vm) { { vm.trimiteComanda() } },
                                        onClear = remember(vm) { { vm.clearCart() } },
                                        onSettings = { screen.value = Screen.SETTINGS },
                                        onReconecteazaCasa = remember(vm) { { vm.conecteazaCasa() } },
                                        onCashInOut = remember(vm) { { intrare, suma -> vm.miscareNumerar(suma, intrare) } },
                                    ),
                                    starePanou = if (config.fiscalEnabled)
                                        when (stareCasa.value) {
                                            // A one-to-one mapping from the view model's states to
                                            // the rail's states. Because `when` over an enum is
                                            // used as an expression, it must be exhaustive, so a
                                            // new `StareCasa` value will not compile until it is
                                            // mapped here. With fiscal disabled, `null` is passed
                                            // and this mapping is skipped.
                                            PosViewModel.StareCasa.INACTIVA -> StareCasaRail.INACTIVA
                                            PosViewModel.StareCasa.CONECTARE -> StareCasaRail.CONECTARE
                                            PosViewModel.StareCasa.PREGATITA -> StareCasaRail.PREGATITA
                                            PosViewModel.StareCasa.INDISPONIBILA -> StareCasaRail.INDISPONIBILA
                                        }
                                    else null,
                                    motivIndisponibil = motivCasa.value,
                                )
                            }
                            // The unlock flag is only cleared by the Settings back action. The
                            // catalog routes return here without touching it, so moving between
                            // Settings and products, categories or VAT does not ask for the
                            // password again.
                            Screen.SETTINGS -> {
                                // Cand setarile sunt blocate cu parola master,
                                // accesul la ele cere parola.
                                if (config.masterLockat && !setariDeblocate.value) {
                                    // The typed text is checked against the stored master hash by
                                    // `Parole.verifica`. Success sets the unlock flag, which
                                    // recomposes this branch into SettingsScreen. Cancelling goes
                                    // back to POS, so Settings is never shown while locked.
                                    PasswordDialog(
                                        titlu = "Setări blocate",
                                        explicatie = "Setările sunt protejate cu parola master.",
                                        onVerifica = { candidate ->
                                            Parole.verifica(candidate, config.masterPasswordHash)
                                        },
                                        onReusit = { setariDeblocate.value = true },
                                        onRenunta = { screen.value = Screen.POS },
                                    )
                                } else {
                                    // The gestiune section follows its licence flag.
                                    SettingsScreen(
                                        config = config,
                                        onBack = {
                                            // La iesirea catre POS, urmatoarea
                                            // intrare in Setari cere parola din nou.
                                            screen.value = Screen.POS
                                            setariDeblocate.value = false
                                        },
                                        onTestaConexiuneaCasa = remember(vm) { { vm.testFiscalConnection() } },
                                        operatieInCurs = operatieCasa.value,
                                        onRaportX = remember(vm) { { vm.raportX() } },
                                        onRaportZ = remember(vm) { { vm.raportZ() } },
                                        onOperatieNumerar = remember(vm) { { suma, intrare -> vm.miscareNumerar(suma, intrare) } },
                                        onAnuleazaOperatieCasa = remember(vm) { { vm.inchideOperatieCasa() } },
                                        onFlushOutbox = remember(vm) { { vm.flushOutbox() } },
                                        onReincarcaCatalog = remember(vm) { { vm.syncCatalog() } },
                                        pendingSales = posUiState.value.pendingSales,
                                        operators = operators.value,
                                        onReincarcaOperatori = remember(vm) { { vm.readFiscalOperators() } },
                                        onEditService = { screen.value = Screen.PRODUSE },
                                        onEditCategories = { screen.value = Screen.CATEGORII },
                                        onEditCategorySettings = { screen.value = Screen.COTE_TVA },
                                        // Drepturile licentei decid ce sectiuni
                                        // din Setari sunt disponibile.
                                        poateGestiune = licenta.value.poateGestiune,
                                        poateAlegeLayout = licenta.value.poateAlegeLayout,
                                        catalog = posUiState.value.catalog,
                                        categories = posUiState.value.categories,
                                        gestiuni = gestiuni.value,
                                        onSincronizeazaFirma = remember(vm) { { vm.sincronizeazaFirma(false) } },
                                        planSala = posUiState.value.planSala,
                                        onActualizeazaPlanSala = remember(vm) { { ps -> vm.salveazaPlanulSalii(ps) } },
                                        tiparire = tiparire.value,
                                        onConfigTiparire = remember(vm) { { ct -> vm.salveazaTiparire(ct) } },
                                        onProbaImprimanta = remember(vm) { { imp -> vm.testImprimanta(imp) } },
                                        vm = vm,
                                    )
                                }
                            }
                            // The products route can jump straight to categories or VAT rates, and
                            // every catalog route returns to Settings. All three share
                            // `catalogVm`, so they work on the same catalog state.
                            Screen.PRODUSE -> ProductsRoute(
                                vm = catalogVm,
                                config = config,
                                onBack = { screen.value = Screen.SETTINGS },
                                onEditCategories = { screen.value = Screen.CATEGORII },
                                onEditCategorySettings = { screen.value = Screen.COTE_TVA },
                            )
                            // Back always leads to Settings, even when this route was opened from
                            // the products route.
                            Screen.CATEGORII -> CategoriesRoute(
                                vm = catalogVm,
                                onBack = { screen.value = Screen.SETTINGS },
                            )
                            // Like categories, this returns to Settings and not to the route that
                            // opened it.
                            Screen.COTE_TVA -> VatRoute(
                                vm = catalogVm,
                                onBack = { screen.value = Screen.SETTINGS },
                            )
                        }
                    }
                }
                // Dialoguri globale, afisate peste orice ecran.
                IncasareInCursDialog(
                    vizibil = fiscal.value is FiscalUiState.Working,
                )
                // The progress dialog above is visible only while the fiscal state is `Working`.
                // This dialog receives the whole state and reports retry, dismiss and cancel of an
                // open receipt to the view model. Both sit outside the `when`, so they cover every
                // main screen, but they are never drawn on the activation or login screens.
                FiscalDialog(
                    state = fiscal.value,
                    onRetry = remember(vm) { { vm.retryPayment() } },
                    onDismiss = remember(vm) { { vm.dismissFiscalDialog() } },
                    onCancelOpenReceipt = remember(vm) { { vm.cancelOpenFiscalReceipt() } },
                )
                // Retry runs the API connection test again, and the result comes back through
                // `net`.
                NetDialog(
                    state = net.value,
                    onDismiss = remember(vm) { { vm.dismissNetDialog() } },
                    onRetry = remember(vm) { { vm.testApiConnection() } },
                )
                // Prima lucrare de tiparire esuata: reincercare sau renuntare.
                val eroareTiparire = posUiState.value.tiparireEsuate.firstOrNull()
                // Only the head of the failed-print list is shown. With three failed jobs, the
                // first is shown with "În așteptare: 2", and the next one appears once the view
                // model removes or updates this entry by its id.
                if (eroareTiparire != null) {
                    // The empty `onDismissRequest` means back and outside taps do nothing, so one
                    // of the two buttons has to be pressed. The print-message and warning dialogs
                    // after it are each shown while their field is non-null, and each closes only
                    // through its view model call.
                    AlertDialog(
                        onDismissRequest = { },
                        confirmButton = {
                            TextButton(onClick = { vm.retiparesteEsuata(eroareTiparire.id) }) { Text("OK") }
                        },
                        dismissButton = {
                            TextButton(onClick = { vm.renuntaLaTiparire(eroareTiparire.id) }) { Text("Renunță") }
                        },
                        title = { Text("Eroare la tipărire: ${eroareTiparire.titlu}") },
                        text = {
                            val ramase = posUiState.value.tiparireEsuate.size - 1
                            Text(
                                if (ramase > 0) "${eroareTiparire.eroare}\n\nÎn așteptare: $ramase"
                                else "${eroareTiparire.eroare}"
                            )
                        },
                    )
                }
                // Mesaj dupa tiparire.
                posUiState.value.mesajTiparire?.let { mesaj ->
                    AlertDialog(
                        onDismissRequest = remember(vm) { { vm.inchideMesajTiparire() } },
                        confirmButton = { TextButton(onClick = remember(vm) { { vm.inchideMesajTiparire() } }) { Text("OK") } },
                        title = { Text("Tipărire") },
                        text = { Text(mesaj) },
                    )
                }
                // Avertismente pentru operator.
                posUiState.value.avertisment?.let { avertisment ->
                    AlertDialog(
                        onDismissRequest = remember(vm) { { vm.inchideAvertisment() } },
                        confirmButton = { TextButton(onClick = remember(vm) { { vm.inchideAvertisment() } }) { Text("OK") } },
                        title = { Text("Informare") },
                        text = { Text(avertisment) },
                    )
                }
            }
        }
    }
}
