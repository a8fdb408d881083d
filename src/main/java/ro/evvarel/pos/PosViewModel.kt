/*
 * Drives a POS terminal screen, keeping all screen state in one MutableStateFlow that every action
 * rewrites with copy-based updates, next to separate flows for fiscal, network, register and
 * operator dialogs. The cart can be parked as numbered held bills or swapped with a table's order,
 * and kitchen tickets are cut from the difference between line quantities and the quantities
 * already marked as sent. A payment computes totals in the companion, prints a fiscal receipt
 * unless fiscal mode is off, exports the sale to a local outbox, then clears the cart and frees
 * the open table. The init block loads stores, reloads the catalog when its source changes, and
 * runs a loop that syncs catalog and outbox once the terminal has been idle long enough.
 */
package ro.evvarel.pos

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.evvarel.pos.config.CalculPlata
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.MotorDiscount
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.config.formatPercent
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.format
import ro.evvarel.pos.core.sum
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Eveniment
import ro.evvarel.pos.data.Jurnal
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.OrderChannel
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.data.TipEveniment
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.data.sala.PlanSala
import ro.evvarel.pos.data.sala.PlanSalaStore
import ro.evvarel.pos.fiscal.FacturaPeRola
import ro.evvarel.pos.fiscal.FiscalCustomer
import ro.evvarel.pos.fiscal.FiscalDeviceHolder
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalOperatorsResult
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.fiscal.FiscalReceiptBuilder
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.license.LicenseStore
import ro.evvarel.pos.net.ApiClient
import ro.evvarel.pos.net.ApiLog
import ro.evvarel.pos.net.ApiSettings
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.net.CatalogRepository
import ro.evvarel.pos.net.CatalogSync
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.net.NetError
import ro.evvarel.pos.net.NetResult
import ro.evvarel.pos.net.OperatorSedona
import ro.evvarel.pos.net.PairingPayload
import ro.evvarel.pos.net.SaleExport
import ro.evvarel.pos.net.SalesOutbox
import ro.evvarel.pos.tiparire.BileteComanda
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Imprimanta
import ro.evvarel.pos.tiparire.ImprimanteStore
import ro.evvarel.pos.tiparire.LinieDeTrimis
import ro.evvarel.pos.tiparire.LucrareTiparire
import ro.evvarel.pos.tiparire.Rand
import ro.evvarel.pos.tiparire.Tiparire

/** Căutare fără diacritice și fără majuscule pe nume; pe barcode contează
 *  doar prefixul; pe codul intern, oricare parte a lui. */
private fun Product.potrivesteCautarea(text: String): Boolean {
    // The query is trimmed first, so a query of only spaces counts as empty and matches every
    // product.
    val q = text.trim()
    // An empty query matches everything, which lets callers apply the filter without checking for
    // a blank search first.
    if (q.isEmpty()) return true
    // Both sides lose their diacritics before a case-insensitive substring test, so the query
    // "ciorba" matches a product named "Ciorbă".
    if (faraDiacritice(name).contains(faraDiacritice(q), ignoreCase = true)) return true
    // A null barcode yields null from the safe call, and null == true is false; the prefix test is
    // case-sensitive, so "590" matches barcode "5901234".
    if (barcode?.startsWith(q) == true) return true
    // The internal code matches on any case-insensitive substring, and a null code never matches.
    return code?.contains(q, ignoreCase = true) == true
}

/** Înlocuiește diacriticele românești (inclusiv formele cu sedilă)
 *  cu litera de bază. */
private fun faraDiacritice(text: String): String = text
    .replace('ă', 'a').replace('Ă', 'A')
    .replace('â', 'a').replace('Â', 'A')
    .replace('î', 'i').replace('Î', 'I')
    .replace('ș', 's').replace('Ș', 'S').replace('ş', 's').replace('Ş', 'S')
    .replace('ț', 't').replace('Ț', 'T').replace('ţ', 't').replace('Ţ', 'T')

/** Categoriile de pe primul nivel (fără părinte), plus „all”. */
fun PosUiState.categoriiRadacina(): List<Category> =
    categories.filter { it.id == "all" || it.parentId.isEmpty() }

/**
 * Returns only the direct children of the given id, one level deep; "all" has no children here
 * even if some category lists it as parent.
 */
fun PosUiState.subcategorii(idParinte: String): List<Category> =
    if (idParinte == "all") emptyList()
    else categories.filter { it.parentId == idParinte }

/** Rădăcina categoriei selectate, găsită urcând prin `parentId`
 *  (cel mult 10 niveluri). */
fun PosUiState.radacinaSelectata(): String {
    // The walk starts at the selected id, which may be "all" or an id not present in the category
    // list.
    var id = selectedCategoryId
    repeat(10) {
        // An id missing from the list stops the walk and is returned as it is, so "all" comes back
        // unchanged when no category carries that id.
        val cat = categories.find { it.id == id } ?: return id
        // A category with an empty parentId is a root and ends the climb.
        if (cat.parentId.isEmpty()) return cat.id
        // Moves one level up; the repeat bound stops chains that are too deep or that loop back on
        // themselves.
        id = cat.parentId
    }
    // Reached only after ten climbs without finding a root, so the result is the ancestor ten
    // levels up, which may not be a root.
    return id
}

/** Id-ul categoriei împreună cu ale tuturor descendenților ei
 *  (cel mult 10 treceri); null pentru „all”. */
fun PosUiState.subarbore(id: String): Set<String>? {
    // A null result tells visibleProducts to apply no category filter at all.
    if (id == "all") return null
    // The set starts with the id itself, so an id absent from the list still yields a one-element
    // set.
    val ids = mutableSetOf(id)
    var changed = true
    var pas = 0
    // Each pass adds every category whose parent is already in the set; because the list is
    // scanned in order, one pass can add several levels when children come after their parents,
    // and the loop stops after a pass with no additions or after ten passes.
    while (changed && pas < 10) {
        changed = false
        categories.forEach { c ->
            if (ids.contains(c.parentId) && ids.add(c.id)) changed = true
        }
        // The pass counter bounds the work even when parent links form a cycle.
        pas++
    }
    // With root A, child B and grandchild C listed in that order, the first pass collects A, B and
    // C and the second pass adds nothing, ending the loop.
    return ids
}


/**
 * ViewModel-ul terminalului POS.
 */
class PosViewModel(application: Application) : AndroidViewModel(application) {

    /** Starea casei de marcat. */
    enum class StareCasa {
        /**
         * INACTIVA is set when fiscal mode has a reason to be off or after a disconnect, CONECTARE
         * while the connection check runs, PREGATITA after it succeeds and INDISPONIBILA after it
         * fails.
         */
        INACTIVA,
        CONECTARE,
        PREGATITA,
        INDISPONIBILA,
    }

    /**
     * Property initializers run in declaration order, so catalogRepository must stay above
     * catalogSync.
     */
    private val store = PosConfigStore(application)
    internal val catalogRepository = CatalogRepository(application)
    internal val localCatalog = LocalCatalog(application)
    /**
     * CatalogSync receives the repository instance, so a sync and the later load in syncCatalog
     * work on the same store.
     */
    private val catalogSync = CatalogSync(catalogRepository)
    /**
     * Exported sales wait in this queue; exportSale adds to it, flushOutbox empties it toward the
     * server and refreshPendingCount shows its size as pendingSales.
     */
    private val outbox = SalesOutbox(application)
    private val planSalaStore = PlanSalaStore(application)
    private val imprimante = ImprimanteStore(application)
    /**
     * Every print job goes through this printer helper, always inside the coadaTiparire lock so
     * that two jobs never overlap on a device.
     */
    private val tiparitor = Tiparire(application)

    /** Serializeaza tiparirile. */
    private val coadaTiparire = Mutex()

    /** Configuratia tiparirii, din imprimante. */
    val tiparire: StateFlow<ConfigTiparire> = imprimante.config.stateIn(viewModelScope, SharingStarted.Eagerly, ConfigTiparire())

    /**
     * Event log written by cart removals, cart clears, logins, logouts and sales, each entry
     * carrying the active bill number where one applies.
     */
    val jurnal = Jurnal(application)
    /**
     * The secure Android id identifies the tablet when registering with the server; a null value
     * falls back to "unknown".
     */
    private val deviceId: String = android.provider.Settings.Secure.getString(
        application.contentResolver, android.provider.Settings.Secure.ANDROID_ID
    ) ?: "unknown"

    /**
     * Eager sharing lets every method read config.value synchronously; until the store emits, that
     * value is the PosConfig() default.
     */
    val config: StateFlow<PosConfig> = store.config
        .stateIn(viewModelScope, SharingStarted.Eagerly, PosConfig())

    // Numele furnizorului, derivat din starea licenței; "" până la prima valoare.
    val numeFurnizor: StateFlow<String> = LicenseClientFlow(LicenseStore(application).stare)
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Single holder of screen state; every change goes through update with copy, so each rewrite
     * replaces the whole state atomically.
     */
    internal val _ui = MutableStateFlow(PosUiState())
    val ui: StateFlow<PosUiState> = _ui.asStateFlow()

    /**
     * The Working state doubles as a busy flag: payments, cancels, connection tests and
     * disconnects return early while it is set.
     */
    private val _fiscal = MutableStateFlow<FiscalUiState>(FiscalUiState.Idle)
    val fiscal: StateFlow<FiscalUiState> = _fiscal.asStateFlow()

    /**
     * Network dialog state; silent syncs and flushes leave it untouched so background work shows
     * no dialog.
     */
    private val _net = MutableStateFlow<NetUiState>(NetUiState.Idle)
    val net: StateFlow<NetUiState> = _net.asStateFlow()

    /**
     * The last invoice client, receipt tax id and payment are kept so retryPayment can repeat the
     * exact same call after a fiscal failure.
     */
    private var ultimulClient: ClientFactura? = null
    private var ultimulCif: String? = null

    private var ultimaPlata: Plata? = null

    /**
     * Momentul ultimei sincronizari, in milisecunde. Counting from creation means the first
     * periodic sync waits one full interval.
     */
    private var ultimaSincronizare = System.currentTimeMillis()

    /** Momentul ultimei activitati in terminal; the 3-minute idle window also counts from creation. */
    internal var ultimaActivitate: Long = System.currentTimeMillis()

    /**
     * Source of cart line ids; it only grows, so ids stay unique across held bills and tables,
     * which the sent-quantity maps keyed by line id rely on.
     */
    private var nextLineId = 1L

    /** Operatorii Sedona. */
    internal val _operatoriSedona = MutableStateFlow<List<OperatorSedona>>(emptyList())
    val operatoriSedona: StateFlow<List<OperatorSedona>> = _operatoriSedona.asStateFlow()

    /** Ultima eroare la incarcarea operatorilor Sedona. */
    internal val _eroareOperatoriSedona = MutableStateFlow<String?>(null)
    val eroareOperatoriSedona: StateFlow<String?> = _eroareOperatoriSedona.asStateFlow()

    /** Starea login-ului Sedona. */
    private val _loginSedona = MutableStateFlow<LoginSedonaState>(LoginSedonaState.Idle)
    val loginSedona: StateFlow<LoginSedonaState> = _loginSedona.asStateFlow()

    /**
     * Register connection state shown on screen, changed by conecteazaCasa and deconecteazaCasa.
     */
    private val _stareCasa = MutableStateFlow(StareCasa.INACTIVA)
    val stareCasa: StateFlow<StareCasa> = _stareCasa.asStateFlow()

    /**
     * Human-readable reason for an inactive or unavailable register; null while connecting or once
     * ready.
     */
    private val _motivCasa = MutableStateFlow<String?>(null)
    val motivCasa: StateFlow<String?> = _motivCasa.asStateFlow()

    /**
     * Banner state for X and Z reports and cash movements; Lucreaza blocks a second such operation
     * until the first ends.
     */
    private val _operatieCasa = MutableStateFlow<OperatieCasaState>(OperatieCasaState.Idle)
    val operatieCasa: StateFlow<OperatieCasaState> = _operatieCasa.asStateFlow()

    /** Lista operatorilor. */
    private val _operators = MutableStateFlow<OperatorsUiState>(OperatorsUiState.Idle)
    val operators: StateFlow<OperatorsUiState> = _operators.asStateFlow()

    /**
     * Stores (gestiuni) read from the server by sincronizeazaFirma; an empty list when that fetch
     * fails.
     */
    private val _gestiuni = MutableStateFlow<List<Gestiune>>(emptyList())
    val gestiuni: StateFlow<List<Gestiune>> = _gestiuni.asStateFlow()

    init {
        // Config-ul imprimantelor și planul sălii se încarcă de pe disc.
        viewModelScope.launch {
            // Loading feeds imprimante.config, which the tiparire flow mirrors; until then
            // tiparire holds the ConfigTiparire() default.
            imprimante.incarca()
        }
        viewModelScope.launch {
            // Loading runs before collecting, so the first plan collected is the stored one rather
            // than an empty default.
            planSalaStore.incarca()
            // This collect does not end on its own, so the coroutine lives as long as the view
            // model scope.
            planSalaStore.plan.collect { plan -> _ui.update { it.copy(planSala = plan) } }
        }
        // Se recalculează numărul de vânzări aflate în coadă (catalogul îl încarcă colectorul
        // sursei de mai jos).
        viewModelScope.launch {
            // Shows how many sales were still queued from earlier runs.
            refreshPendingCount()
        }
        // Vânzările recente se reflectă în starea ecranului.
        viewModelScope.launch {
            // Keeps the sales counts in the UI state current; SalesDescendingComparator reads them
            // when sorting by sales is on.
            localCatalog.vanzariRecente().collect { vanzari ->
                _ui.update { it.copy(vanzari = vanzari) }
            }
        }
        // La schimbarea sursei catalogului, catalogul se reîncarcă: din memoria serverului sau din
        // catalogul local.
        viewModelScope.launch {
            // The first value, including the PosConfig() default, also triggers a load.
            // collectLatest cancels a load still running if the source changes again.
            config.map { it.catalogSource }.distinctUntilChanged().collectLatest {
                // Each distinct catalog source triggers one load action bound to this view model.
                LoadCatalogAction(this@PosViewModel)(it)
            }
        }

        // Orice schimbare a liniilor din coș contează ca activitate.
        viewModelScope.launch {
            // distinctUntilChanged compares line lists by equality, so only a real cart change
            // resets the idle timer; the first value at collection start also counts.
            _ui.map { it.lines }.distinctUntilChanged().collect {
                // The periodic sync below waits until this timestamp is at least three minutes
                // old.
                ultimaActivitate = System.currentTimeMillis()
            }
        }

        // Reîmprospătare periodică: la fiecare 60 de secunde, dacă terminalul e
        // asociat, gestiunea e permisă, coșul e gol, nu a existat activitate de
        // cel puțin 3 minute și a trecut intervalul din config, sincronizează
        // catalogul și trimite vânzările din coadă.
        viewModelScope.launch {
            while (true) {
                // The loop wakes once a minute, so a due sync can start up to one minute late.
                delay(PAS_SINCRONIZARE_MS)
                val cfg = config.value
                val minute = cfg.sincronizareCatalogMinute
                // Local catalogs, unpaired tablets and licences without the store link never sync
                // in the background.
                if (cfg.catalogSource == CatalogSource.LOCAL || !cfg.api.paired || !gestiunePermisa) {
                    continue
                }
                // A cart with lines is left alone so a sync never changes prices under an order
                // being built.
                if (_ui.value.lines.isNotEmpty()) continue
                // A zero or negative interval in the config turns periodic sync off.
                if (minute <= 0) continue
                val acum = System.currentTimeMillis()
                val idle = acum - ultimaActivitate
                // Example: with the last cart change 150 s ago the check fails; at 180 s or more
                // it passes.
                if (idle < LINISTE_MS) continue
                val scurs = acum - ultimaSincronizare
                // Example: with 15 minutes configured, a sync runs once at least 900000 ms have
                // passed since the last one, manual or automatic.
                if (scurs >= minute * 60_000L) {
                    // The timestamp is set before the calls, so a failed sync still waits a full
                    // interval before the next try.
                    ultimaSincronizare = acum
                    // Both calls start their own coroutines and return at once, so the loop does
                    // not wait for the network.
                    syncCatalog(silent = true)
                    flushOutbox(silent = true)
                }
            }
        }
    }
    /**
     * The device holder is asked on every call with the current config, so a config change reaches
     * the next fiscal operation.
     */
    private fun getPrinter(): FiscalPrinter = FiscalDeviceHolder.get(getApplication(), config.value)

    /**
     * Builds the category bar from the products; callers that pass no nomenclator get categories
     * named after the product category ids.
     */
    internal fun applyCatalog(products: List<Product>, nomenclator: List<Category> = emptyList()) {
        // Categoriile care au cel puțin un produs direct în catalog.
        val cuProduse = products.map { it.categoryId }
            .filter { it.isNotBlank() && it != "all" && it != "0" }
            .toSet()
        // Without a nomenclator the list is "all" plus one category per distinct product category
        // id, sorted as strings and named by the id itself.
        val categorii = if (nomenclator.isEmpty()) {
            buildList {
                add(Category("all", "Toate"))
                for (id in cuProduse.sorted()) add(Category(id, id))
            }
        } else {
            // Children grouped by parent id, so the recursion finds the subcategories of any node
            // in one lookup.
            val copii = nomenclator.groupBy { it.parentId }
            // Doubles as a memo: once a category is known to be visible the recursion stops there;
            // insertion order is kept.
            val vizibile = LinkedHashSet<String>()

            // O categorie e vizibilă dacă are produse ea însăși sau unul dintre descendenți.
            fun areProduse(category: Category): Boolean {
                // An already visible category returns at once, which spares repeated walks over
                // shared subtrees.
                if (category.id in vizibile) return true
                // A category is visible when it holds products directly or any child is visible;
                // e.g. "Drinks" with no products but a child "Coffee" with products becomes
                // visible.
                val are = category.id in cuProduse ||
                    (copii[category.id] ?: emptyList()).any { areProduse(it) }
                // Only visible categories are cached; an invisible one is walked again if reached
                // from another path.
                if (are) vizibile.add(category.id)
                return are
            }

            // Every nomenclator entry is tested, so categories whose parents are absent from the
            // nomenclator are still checked on their own.
            for (category in nomenclator) areProduse(category)
            // Favoritele se afișează chiar și fără produse.
            vizibile.addAll(nomenclator.filter { it.favorita }.map { it.id })
            // "all" always comes first; visible categories follow sorted by pozitie, then by name
            // for equal positions.
            buildList {
                add(Category("all", "Toate"))
                addAll(
                    nomenclator.filter { it.id in vizibile }
                        .sortedWith(compareBy<Category>({ it.pozitie }, { it.name }))
                )
            }
        }
        // Catalog and categories are replaced together; the selected category and the query are
        // left as they were.
        _ui.update { it.copy(catalog = products, categories = categorii) }
        // Recomputed here because an empty catalog changes which hint text applies.
        refreshHint()
    }

    /**
     * The hint shown when no product is visible; its conditions are checked in order, so server
     * setup problems win over an empty catalog.
     */
    private fun refreshHint() {
        val cfg = config.value
        val stare = _ui.value
        // Connection state is checked before catalog emptiness, so an unconfigured server shows
        // the setup hint even with an empty catalog.
        _ui.update {
            it.copy(
                catalogHint = when {
                    !cfg.api.configured -> "Nicio legătură cu serverul.\nSetări → Server de gestiune"
                    !cfg.api.paired -> "Serverul e configurat, dar tableta nu e împerecheată.\nSetări → Împerechează"
                    stare.catalog.isEmpty() -> "Catalogul e gol. Adu produsele din Setări."
                    else -> "Niciun produs pentru filtrul curent."
                }
            )
        }
    }

    /** Config writes run one at a time, each on the last config saved, so none is lost. */
    private val scriereConfig = Mutex()

    /**
     * Returns at once; config.value changes only when the store emits the saved value.
     */
    fun updateConfig(transform: (PosConfig) -> PosConfig) {
        viewModelScope.launch {
            // Reading store.config.first() inside the lock, not config.value, makes each transform
            // start from the last saved config.
            scriereConfig.withLock { store.save(transform(store.config.first())) }
        }
    }

    /** Înlocuiește liniile coșului și reaplică discount-urile active. */
    private fun PosUiState.cuLinii(noi: List<CartLine>): PosUiState =
        copy(
            lines = MotorDiscount.aplica(noi, config.value.discounturiActive) { id ->
                subarbore(id) ?: emptySet()
            }
        )

    /**
     * Adds a product, plus its linked product as a child line, unless the Sedona stock rule
     * refuses it.
     */
    fun addProduct(product: Product, cantitate: Qty = Qty.ONE) {
        _ui.update { stare ->
            val lipsa = stocInsuficient(stare, product, cantitate)
            // Insufficient stock leaves the cart untouched and only sets the warning.
            if (lipsa != null) {
                // Only the warning changes; the cart keeps its lines and discounts.
                stare.copy(avertisment = lipsa)
            } else {
                // adauga returns the new or merged line id so the linked product can attach to it
                // as its parent.
                var (linii, idLinie) = adauga(stare.lines, product, cantitate, null)
                // Produsul legat intră ca linie copil a celei adăugate.
                val legat = product.linkedId?.let { id -> stare.catalog.firstOrNull { it.id == id } }
                // A linked id not found in the catalog is ignored and only the main product is
                // added.
                if (legat != null) {
                    // The child receives the same quantity and merges into an existing child of
                    // that same parent line.
                    linii = adauga(linii, legat, cantitate, idLinie).first
                }
                // Active automatic discounts are recomputed over the whole new line list.
                stare.cuLinii(linii)
            }
        }
    }

    /** Adaugă cantitatea pe linia existentă a produsului (fără notă, același părinte) sau creează una nouă. */
    private fun adauga(
        lines: List<CartLine>,
        product: Product,
        cantitate: Qty,
        parinteId: Long?,
    ): Pair<List<CartLine>, Long> {
        // Merging needs the same product, no note and the same parent, so a line with a note or
        // under another parent makes a new line.
        val existenta = lines.firstOrNull {
            it.product.id == product.id && it.note == null && it.parinteId == parinteId
        }
        if (existenta != null) {
            // Example: cola twice with qty 1 gives one line with qty 2; the existing id is
            // returned so a linked child attaches to it.
            return lines.map { if (it.id == existenta.id) it.copy(qty = it.qty + cantitate) else it } to existenta.id
        }
        // A new line takes the next id from the counter.
        val id = nextLineId++
        return (lines + CartLine(id, product, cantitate, parinteId = parinteId)) to id
    }

    /**
     * delta is a count of steps; the step is one piece for whole quantities or the fixed weight
     * step for fractional ones.
     */
    fun changeQty(lineId: Long, delta: Int) {
        // A missing line id leaves the state unchanged.
        _ui.update { stare ->
            val linie = stare.lines.firstOrNull { it.id == lineId } ?: return@update stare
            // Pasul: bucăți întregi sau fracțiune, după cantitatea curentă.
            val pas = if (linie.qty.eIntreaga) Qty.ofBucati(delta) else Qty(delta * Qty.PAS_GREUTATE.miimi)
            // Example: qty 1 with delta -1 gives zero, which removes the line and its child lines.
            val noua = linie.qty + pas
            // Only an exact zero removes the line; every other result is kept as the new quantity.
            if (noua.eZero) {
                stare.cuLinii(stare.lines.filter { it.id != lineId && it.parinteId != lineId })
            } else {
                // Child lines take the parent's new quantity outright instead of adding their own
                // step, so they follow the parent.
                stare.cuLinii(stare.lines.map {
                    if (it.id == lineId || it.parinteId == lineId) it.copy(qty = noua) else it
                })
            }
        }
    }

    /** Bonul curent trece în așteptare, iar bonul ales devine activ. */
    fun selectBon(numar: Int) {
        // Choosing the already active bill changes nothing.
        _ui.update { stare ->
            if (numar == stare.bonActiv) {
                stare
            } else {
                // Example: active bill 1 with lines, choose 2: the lines of 2 (or none) become
                // active, 1 is parked with its lines and 2 leaves the held map.
                stare.cuLinii(stare.bonuriInAsteptare[numar] ?: emptyList()).copy(
                    bonActiv = numar,
                    bonuriInAsteptare = stare.bonuriInAsteptare + (stare.bonActiv to stare.lines) - numar,
                )
            }
        }
    }

    /**
     * The line, bill number and child count are read before the update because the journal entry
     * needs them after removal.
     */
    fun removeLine(lineId: Long) {
        val linie = _ui.value.lines.firstOrNull { it.id == lineId }
        val bonId = _ui.value.bonActiv
        // Child lines go with their parent; their count is shown in the journal text.
        val copii = _ui.value.lines.count {
            it.parinteId == lineId
        }
        // Removing the parent and its children in one update keeps the cart free of orphan child
        // lines.
        _ui.update { s ->
            s.cuLinii(s.lines.filterNot {
                it.id == lineId || it.parinteId == lineId
            })
        }
        // An unknown id writes no journal entry.
        if (linie == null) return
        viewModelScope.launch {
            // The entry records the parent's total only, not the children's.
            jurnal.scrie(Eveniment(
                laMs = System.currentTimeMillis(), tip = TipEveniment.STERGERE_LINIE,
                descriere = "${linie.product.name} × ${linie.qty.format()}" +
                        (if (copii > 0) " (+$copii asociat)" else ""),
                sumaMinor = linie.total.minor, bon = bonId,
            ))
        }
    }

    /** Numără vânzările produselor principale din bon (fără liniile asociate). */
    private fun numaraVanzarile(linii: List<CartLine>) {
        // Only parent lines count, each product once per bill, whatever the quantity.
        val ids = linii.filter { it.parinteId == null }.map { it.product.id }.distinct()
        // A bill made only of child lines counts nothing.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // Sales counts change in the local catalog; the recent-sales flow collected in init
            // brings them back to the UI.
            localCatalog.numaraVanzari(ids)
        }
    }

    /**
     * scrieInJurnal is false when a payment empties the cart, since the sale itself is logged.
     */
    fun clearCart(scrieInJurnal: Boolean = true) {
        val linii = _ui.value.lines
        val bonId = _ui.value.bonActiv
        // Lines, manual discount and tip are reset, and the sent markers of these line ids are
        // dropped; held bills and tables are untouched.
        _ui.update { it.copy(
            lines = emptyList(), manualDiscountPercent = 0.0, bacsis = null,
            trimisTejghea = it.trimisTejghea - linii.map { it.id }.toSet(),
        )}
        // An empty cart, or one emptied by its payment (logged as VANZARE), writes no GOLIRE_BON entry.
        if (linii.isEmpty() || !scrieInJurnal) return
        viewModelScope.launch {
            // Totals are summed from the captured lines, not from the state, which is already
            // empty by now.
            var suma = Money.ZERO
            for (linie in linii) {
                suma += linie.total
            }
            // The entry carries the product count and summed total of the cleared bill.
            jurnal.scrie(Eveniment(
                laMs = System.currentTimeMillis(), tip = TipEveniment.GOLIRE_BON,
                descriere = "${linii.size} produse", sumaMinor = suma.minor, bon = bonId,
            ))
        }
    }

    /**
     * No range check here; totals use the percentage only when discounts are enabled in the
     * config.
     */
    fun setDiscountPercent(p: Double) {
        _ui.update { it.copy(manualDiscountPercent = p) }
    }

    /**
     * A blank or whitespace-only note is stored as null, and a line with a note stops merging with
     * later adds of the same product.
     */
    fun setObservatie(lineId: Long, text: String?) {
        _ui.update { b ->
            b.copy(lines = b.lines.map {
                if (it.id == lineId)
                    it.copy(note = text?.trim()?.ifBlank { null }) else it
            })
        }
    }

    /**
     * A tip with neither a positive percent nor a positive amount is stored as null, so totals
     * treat it as no tip.
     */
    fun setBacsis(b: Bacsis?) {
        _ui.update { it.copy(bacsis = b?.takeIf { x -> x.procent > 0.0 || x.suma > Money.ZERO }) }
    }

    /**
     * Clears per-line and manual discounts but does not re-run the automatic discount engine.
     */
    fun stergeDiscounturi() {
        _ui.update { bon -> bon.copy(lines = bon.lines.map { if (it.discountProcent > 0.0) it.copy(discountProcent = 0.0) else it }, manualDiscountPercent = 0.0) }
    }

    /**
     * The percentage is clamped, so 150 becomes 100 and -5 becomes 0.
     */
    fun setDiscountLinie(lineId: Long, procent: Double) {
        _ui.update { b -> b.copy(lines = b.lines.map {
            if (it.id == lineId) it.copy(discountProcent = procent.coerceIn(0.0, 100.0)) else it
        }) }
    }

    /**
     * visibleProducts filters by this category's whole subtree, not only its direct products.
     */
    fun selectCategory(id: String) {
        _ui.update { it.copy(selectedCategoryId = id) }
    }
    fun setQuery(q: String) {
        _ui.update { it.copy(query = q) }
    }

    // ── Operator ───────────────────────────────────────────────────────────
    fun login(nume: String, parola: String): Boolean {
        // Three cases: MASTER without a stored hash, a named local operator, or MASTER with a
        // hash.
        val cfg = config.value
        // Without a MASTER hash the password is ignored, and entry depends only on whether other
        // operators exist.
        val ok = if (nume == "MASTER" && cfg.masterPasswordHash.isBlank()) {
            // Fără parolă MASTER, intrarea e permisă doar cât nu există alți operatori.
            cfg.operatori.isEmpty() && (!cfg.folosesteOperatoriSedona || _operatoriSedona.value.isEmpty())
        } else if (nume != "MASTER") {
            // A name not in the local list fails; an operator without a password accepts any
            // input.
            val op = cfg.operatori.firstOrNull { it.nume == nume }
            if (op != null) {
                if (op.areParola) Parole.verifica(parola, op.parolaHash) else true
            } else false
        } else {
            // MASTER with a stored hash must pass Parole.verifica.
            Parole.verifica(parola, cfg.masterPasswordHash)
        }
        if (ok) {
            // A successful login also logs the event and tries to program the name into the
            // register.
            _ui.update { it.copy(operator = nume) }
            jurnalizeaza(TipEveniment.AUTENTIFICARE, "$nume a deschis casa")
            trimiteNumeleInCasa(nume)
        }
        return ok
    }

    /**
     * Programează numele operatorului în casa de marcat.
     */
    private fun trimiteNumeleInCasa(nume: String) {
        // Sends the name to the fiscal device in the background; a failure never undoes the login.
        val cfg = config.value
        // Nothing is sent when fiscal mode is not ready or the name is blank.
        if (!cfg.fiscalReady || nume.isBlank()) return
        viewModelScope.launch {
            // Any exception from the device becomes a Failure of kind UNKNOWN carrying its
            // message.
            val res = runCatching { getPrinter().programeazaOperator(nume, cfg) }
                .getOrElse { FiscalResult.Failure(FiscalError(
                    FiscalError.Kind.UNKNOWN,
                    it.message ?: ""
                )) }
            // Failures are only written to the fiscal log.
            if (res is FiscalResult.Failure) {
                FiscalLog.add("Numele operatorului n-a putut fi programat: ${res.error.message}")
                // An error mentioning a report gets an extra explanatory log line.
                if (res.error.message.orEmpty().contains("raport", ignoreCase = true))
                    FiscalLog.add("   Casa nu redenume\u0219te un operator cu v\u00e2nz\u0103ri nezerate. Numele se va programa de la sine la prima autentificare de dup\u0103 raportul Z.")
            }
        }
    }

    /** Ieşire din sesiunea operatorului. */
    fun logout() {
        // The name is read first so the logout entry can name who left; cart lines stay.
        val nume = _ui.value.operator
        _ui.update { it.copy(operator = null, sesiuneSedona = null) }
        // Clears any failed Sedona login message along with the session.
        _loginSedona.value = LoginSedonaState.Idle
        if (nume != null)
            jurnalizeaza(TipEveniment.IESIRE, "$nume a ie\u0219it din cont")
    }

    /**
     * Loads Sedona cashiers only after the config, licence and pairing checks pass; each refusal
     * leaves a message in the error flow.
     */
    fun incarcaOperatoriSedona() {
        // Captured before the checks and handed to the loader, so the load uses the API settings
        // of this moment.
        val api = config.value.api
        // With Sedona operators off, the list and error are cleared so the login screen shows
        // local operators only.
        if (!config.value.folosesteOperatoriSedona) {
            _operatoriSedona.value = emptyList()
            _eroareOperatoriSedona.value = null
            return
        }
        if (!gestiunePermisa) {
            _eroareOperatoriSedona.value = "Licen\u021ba de fa\u021b\u0103 nu cuprinde leg\u0103tura cu programul de gestiune."
            return
        }
        if (!api.paired) {
            _eroareOperatoriSedona.value = "Tableta nu e \u00eemperecheat\u0103 cu serverul de gestiune (Set\u0103ri \u2192 Server)."
            return
        }
        // The loader runs in the view model scope and writes its results to the two Sedona flows.
        viewModelScope.launch { loadSedonaOperators(api) }
    }

    fun loginOperatorSedona(operator: OperatorSedona, parola: String) {
        // Working shows progress until the server answers.
        _loginSedona.value = LoginSedonaState.Working
        viewModelScope.launch {
            val api = config.value.api
            // A fresh client is built from the current API settings on each call.
            val client = ApiClient(api)
            when (val r = client.loginOperator(operator.id, parola)) {
                is NetResult.Success -> {
                    val sesiune = r.value
                    // A blank name from the server falls back to the name in the cashier list.
                    val nume = sesiune.nume.ifBlank { operator.nume }
                    _loginSedona.value = LoginSedonaState.Idle
                    _ui.update {
                        it.copy(
                            operator = nume,
                            sesiuneSedona = sesiune
                        )
                    }
                    jurnalizeaza(TipEveniment.AUTENTIFICARE, "$nume a deschis casa (Sedona)")
                    // A cashier without negative-stock rights is only logged here; stocInsuficient
                    // enforces it when products are added.
                    if (!sesiune.vindeFaraStoc)
                        ApiLog.add("operator $nume: f\u0103r\u0103 drept de v\u00e2nzare cu stoc negativ")
                    trimiteNumeleInCasa(nume)
                }
                is NetResult.Failure -> {
                    // The error message is shown in the login dialog; operator and cart are
                    // unchanged.
                    _loginSedona.value = LoginSedonaState.Failed(r.error.message)
                }
            }
        }
    }

    fun inchideAvertisment() {
        _ui.update { it.copy(avertisment = null) }
    }

    /**
     * Mesajul de refuz când operatorul Sedona n-are voie să vândă peste stoc;
     * null dacă vânzarea e permisă.
     */
    private fun stocInsuficient(stare: PosUiState, product: Product, cerut: Qty): String? {
        // Without a Sedona session there is no stock rule, so null means the sale is allowed.
        val sesiune = stare.sesiuneSedona ?: return null
        if (sesiune.vindeFaraStoc) return null
        // A product with unknown stock is never refused.
        val stoc = product.stock ?: return null
        // All lines of the product count, child lines and lines with notes included.
        val dejaInCos = stare.lines
            .filter { it.product.id == product.id }
            .fold(Qty.ZERO) { acc, line -> acc + line.qty }
        // Example: stock 5, 4 in the cart and 2 requested gives 6 > 5, so a refusal message is
        // returned; 4 + 1 = 5 passes.
        if ((dejaInCos + cerut).toDouble() <= stoc) return null
        return "\u201e${product.name}\u201d nu are stoc" +
            (if (stoc > 0) " destul: \u00een gestiune sunt $stoc." else " \u00een gestiune.") +
            " Operatorul ${sesiune.nume} n-are dreptul s\u0103 v\u00e2nd\u0103 cu stoc negativ."
    }

    /**
     * Writes a journal entry without amount or bill number, in the background.
     */
    private fun jurnalizeaza(tip: TipEveniment, descriere: String) {
        viewModelScope.launch {
            jurnal.scrie(Eveniment(System.currentTimeMillis(), tip, descriere))
        }
    }

    fun selectOrder(id: String) {
        _ui.update { it.copy(selectedOrderId = id) }
    }

    fun salveazaTiparire(c: ConfigTiparire) {
        viewModelScope.launch { imprimante.salveaza(c) }
    }


    /**
     * The logo path is relative to the app files directory; a missing file yields null and the
     * note prints without logo.
     */
    private fun logoNota(): Rand.Imagine? {
        val tp = tiparire.value
        val cale = tp.logoNota ?: return null
        val fisier = File(getApplication<Application>().filesDir, cale)
        if (!fisier.isFile) return null
        return Rand.Imagine(fisier.absolutePath, tp.logoLatime, tp.logoNuante, tp.logoTaiere)
    }

    /** Tipărește lucrarea pe rând cu celelalte; dacă eșuează, o pune în lista tipăririlor
     *  eșuate, împreună cu eroarea primită. */
    private fun lanseazaTiparire(lucrare: LucrareTiparire) {
        // Runs in the background, so callers return before printing ends.
        viewModelScope.launch {
            // The mutex lets one job print at a time, including test tickets.
            val eroare = coadaTiparire.withLock {
                tiparitor.tipareste(tiparire.value, lucrare)
            }
            // A failed job replaces any earlier failed copy with the same id and is appended with
            // its error; a null error means success and nothing is stored.
            if (eroare != null) _ui.update { it.copy(tiparireEsuate = it.tiparireEsuate.filter { x -> x.id != lucrare.id } + lucrare.copy(eroare = eroare)) }
        }
    }

    /** Trimite din nou la tipărire o lucrare eșuată, fără eroarea de data trecută. */
    fun retiparesteEsuata(id: String) {
        // An unknown id does nothing.
        val lucrare = _ui.value.tiparireEsuate.firstOrNull { it.id == id } ?: return
        // Scoasă din listă înainte de retipărire; dacă eșuează iar, e adăugată la loc.
        _ui.update { it.copy(tiparireEsuate = it.tiparireEsuate.filter { x -> x.id != id }) }
        // The cleared error makes the job look new; lanseazaTiparire stores it again if it fails.
        lanseazaTiparire(lucrare.copy(eroare = null))
    }

    /**
     * Drops a failed job without printing it.
     */
    fun renuntaLaTiparire(id: String) = _ui.update { it.copy(tiparireEsuate = it.tiparireEsuate.filter { x -> x.id != id }) }

    /** Închide mesajul despre tipărire. */
    fun inchideMesajTiparire() = _ui.update { it.copy(mesajTiparire = null) }

    /**
     * Prints straight on the given printer object, so it works even before that printer is saved
     * in the config.
     */
    fun testImprimanta(imp: Imprimanta) {
        viewModelScope.launch {
            val eroare = coadaTiparire.withLock {
                tiparitor.tipareste(
                    imp,
                    BileteComanda.test(imp, tiparire.value, config.value, numeFurnizor.value,
                        logoNota()),
                )
            }
            // A null error means success and shows the confirmation text instead.
            _ui.update { it.copy(mesajTiparire = eroare ?: "Biletul de probă a plecat spre „${imp.nume}”. Verifică dacă diacriticele arată bine.") }
        }
    }

    /** Salvează planul sălii. */
    fun salveazaPlanulSalii(plan: PlanSala) {
        // Saving goes to the store; init's collector copies the saved plan into the UI state.
        viewModelScope.launch { planSalaStore.salveaza(plan) }
    }

    /** Selectează comanda mesei atinse; dacă masa nu are încă o comandă, îi creează una goală. */
    fun selecteazaMasa(masa: ObiectSala) {
        // Only selects; the cart is not swapped with the table's lines.
        _ui.update {
            val eticheta = "Masa ${masa.numar}"
            // Tables are matched to orders by dine-in channel and the label "Masa N".
            val deschisa = it.orders.firstOrNull { c -> c.channel == OrderChannel.DINE_IN && c.label == eticheta }
            if (deschisa != null) {
                it.copy(selectedOrderId = deschisa.id)
            } else {
                // The new order has id "masa-N", the table's seats, FREE state, zero minutes and
                // no staff.
                val noua = Order("masa-${masa.numar}", eticheta, masa.scaune, OrderChannel.DINE_IN, OrderState.FREE, 0, "")
                it.copy(orders = it.orders + noua, selectedOrderId = noua.id)
            }
        }
    }

    /** Deschide masa: îi încarcă liniile în coș și ține minte liniile de dinainte.
     *  Nu face nimic dacă o masă e deja deschisă. */
    fun deschideMasa(masa: ObiectSala) {
        // Returning s keeps a second table from opening over the first one, whose lines would
        // otherwise be lost.
        _ui.update { s ->
            if (s.masaDeschisa != null) return@update s
            val eticheta = "Masa ${masa.numar}"
            val existenta = s.orders.firstOrNull { it.channel == OrderChannel.DINE_IN && it.label == eticheta }
            // A table without an order gets one built with the current operator as staff.
            val comanda = existenta ?: Order(
                "masa-${masa.numar}", eticheta, masa.scaune, OrderChannel.DINE_IN, OrderState.FREE, 0, s.operator.orEmpty())
            // The table's lines go through cuLinii, so automatic discounts are applied to them on
            // opening.
            val cu = s.cuLinii(comanda.lines)
            // The counter lines are stashed in liniiTejghea and return when the table closes; the
            // manual discount resets.
            cu.copy(
                orders = if (existenta != null) s.orders else s.orders + comanda,
                selectedOrderId = comanda.id,
                manualDiscountPercent = 0.0,
                masaDeschisa = comanda.id,
                liniiTejghea = s.lines,
            )
        }
    }

    /**
     * With no open table nothing changes; otherwise the cart is saved into the order and the
     * counter lines come back.
     */
    fun inchideMasa() = _ui.update {
        if (it.masaDeschisa == null) it else it.cuComandaSalvata().faraMasa()
    }


    /**
     * Tipărește nota de plată la cerere (dacă „Nota la cerere" e activă și are imprimantă) și trece
     * comanda mesei deschise la „de plătit", eliberând masa.
     */
    fun cereNota() {
        // One snapshot serves the print decision; the state change below rechecks the live state.
        val stare = _ui.value

        // Printing needs an open table with lines.
        if (stare.masaDeschisa != null && stare.lines.isNotEmpty()) {
            val configTiparire = tiparire.value
            // Both the on-request option and a note printer must be set, otherwise the note is not
            // printed.
            if (configTiparire.notaLaCerere && configTiparire.imprimantaNota != null) {
                val comanda = stare.orders.firstOrNull { it.id == stare.masaDeschisa }
                // Staff falls back to the current operator when the order has none.
                tiparesteNota(
                    eticheta = comanda?.label ?: "Notă",
                    ospatar = comanda?.staff?.takeIf { it.isNotBlank() } ?: stare.operator.orEmpty(),
                    linii = stare.lines,
                    discountProcent = stare.manualDiscountPercent,
                    bacsis = stare.bacsis,
                )
            }

        }

        // The state change happens whether or not a note was printed.
        _ui.update { ui ->
            if (ui.masaDeschisa == null || ui.lines.isEmpty()) ui
            // Comanda trece „de plătit", iar masa se eliberează.
            else ui.cuComandaSalvata(OrderState.TO_PAY).faraMasa()
        }
    }

    /** Tipărește nota de plată: a bonului liber sau a comenzii deschise ori selectate. */
    fun tiparesteNotaComenzii() {
        // Prints the bill note for the counter or for an order, with no state change.
        val stare = _ui.value

        val masa = stare.masaDeschisa

        // Outside the orders board and with no table open, the counter bill is printed if it has
        // lines.
        if (masa == null && config.value.layout != PosLayout.ORDERS_BOARD) {
            if (stare.lines.isEmpty()) return
            tiparesteNota("Bon ${stare.bonActiv}", stare.operator.orEmpty(), stare.lines, stare.manualDiscountPercent, stare.bacsis)
            return
        }

        // The open table takes precedence over the selected order; no order found means no print.
        val comanda = (masa ?: stare.selectedOrderId)
            ?.let { id -> stare.orders.firstOrNull { it.id == id } } ?: return
        // Cu masa deschisă, liniile sunt cele de pe ecran; altfel, ale comenzii salvate.
        val linii = if (stare.masaDeschisa != null) stare.lines else comanda.lines
        // An order without lines prints nothing.
        if (linii.isEmpty()) return
        tiparesteNota(
            eticheta = comanda.label,
            ospatar = comanda.staff.ifBlank { stare.operator.orEmpty() },
            linii = linii,
            discountProcent = if (stare.masaDeschisa != null) stare.manualDiscountPercent else 0.0,
            // Reducerea și bacșișul se iau doar pentru masa deschisă.
            bacsis = if (stare.masaDeschisa != null) stare.bacsis else null,
        )
    }

    /** Asamblează nota de plată și cheamă tipărirea pe imprimanta pentru note. */
    private fun tiparesteNota(
        eticheta: String,
        ospatar: String,
        linii: List<CartLine>,
        discountProcent: Double,
        bacsis: Bacsis? = null,
    ) {
        // Shared by cereNota and tiparesteNotaComenzii.
        val configTiparire = tiparire.value
        // The note printer id is resolved to a printer; a missing one stops here with a message.
        val imprimanta = configTiparire.imprimanta(configTiparire.imprimantaNota)

        if (imprimanta == null) {
            // Fără imprimantă pentru note: doar mesajul în UI.
            _ui.update { it.copy(
                mesajTiparire = "Nu e aleasă imprimanta pentru nota de plată. Alege-o în Setări → Imprimante.",
            ) }
            return
        }

        val cfg = config.value
        // Totals come from the companion calculation; suggested tip percentages are printed only
        // when tips are enabled.
        val bilet = BileteComanda.nota(
            firma = numeFurnizor.value,
            eticheta = eticheta,
            ospatar = ospatar,
            linii = linii,
            totaluri = totals(linii, cfg, discountProcent, bacsis = bacsis),
            moneda = cfg.currency,
            procenteBacsis = if (cfg.bacsisActiv) cfg.bacsisProcente else null,
            textBacsis = cfg.bacsisText,
            logo = logoNota(),
            marimi = tiparire.value,
        )
        // The job goes through the print queue, and a failure lands in the failed-print list.
        lanseazaTiparire(LucrareTiparire(
            titlu = "Notă de plată · $eticheta",
            bilet = bilet,
            imprimantaId = imprimanta.id,
        ))
    }

    /**
     * „Trimite comanda": tipărește bonurile pentru bucătărie cu produsele netrimise și le marchează
     * ca trimise. Fără masă deschisă (și în afara panoului de comenzi) se trimite bonul curent.
     */
    fun trimiteComanda() {
        // Counter bills keep their sent quantities in trimisTejghea; tables and board orders use
        // the order's own map via trimiteLaBucatarie.
        val stare = _ui.value

        if (stare.masaDeschisa == null && config.value.layout != PosLayout.ORDERS_BOARD) {
            if (stare.lines.isEmpty()) return

            // A counter bill has no seat count, hence zero persons.
            val lucrari = bileteNetrimise(
                linii = stare.lines,
                trimis = stare.trimisTejghea,
                eticheta = "Bon ${stare.bonActiv}",
                persoane = 0,
                ospatar = stare.operator.orEmpty(),
            )
            // No unsent quantity means no ticket; only a message is shown.
            if (lucrari.isEmpty()) {
                // Totul de pe bon a plecat deja.
                _ui.update { it.copy(
                    mesajTiparire = "Nu e nimic nou de trimis: produsele de pe bon au plecat deja.",
                ) }
                return
            }
            // Cantitățile de pe bon se marchează ca trimise.
            _ui.update { st ->
                st.copy(
                    trimisTejghea = st.trimisTejghea + stare.lines.associate { it.id to it.qty },
                )
            }
            // Each kitchen ticket is launched separately; the sent map was already updated above,
            // so a failed print does not resend by itself.
            lucrari.forEach(::lanseazaTiparire)
            return
        }

        // Tables and board orders go through the order-based path.
        trimiteLaBucatarie()
    }

    /**
     * Calculează ce n-a fost încă trimis din fiecare linie și, dacă rămâne ceva, formează
     * bonurile pentru bucătărie, după config.
     */
    private fun bileteNetrimise(
        linii: List<CartLine>,
        trimis: Map<Long, Qty>,
        eticheta: String,
        persoane: Int,
        ospatar: String,
    ): List<LucrareTiparire> {
        // Example: a line with qty 3 of which 2 were sent gives a ticket entry of 1.
        val doarNoi = linii
            .map { linie ->
                val deja = trimis[linie.id] ?: Qty.ZERO
                LinieDeTrimis(linie = linie, cantitate = linie.qty - deja)
            }
            .filter { !it.cantitate.eZero }
        // Nothing new means no tickets, which the callers check.
        if (doarNoi.isEmpty()) return emptyList()

        // Ticket layout and routing come from the print config and the category list.
        return BileteComanda.pentruTrimitere(
            config = tiparire.value,
            categorii = _ui.value.categories,
            eticheta = eticheta,
            persoane = persoane,
            ospatar = ospatar,
            linii = doarNoi,
        )
    }

    /** Tipărește pentru bucătărie ce a rămas netrimis din coșul încasat. */
    private fun trimiteRestulLaIncasare(s: PosUiState, nrBon: String?) {
        // At payment the open table's order supplies the sent map, label, seats and staff;
        // otherwise counter values are used.
        val masa = s.masaDeschisa?.let { id -> s.orders.firstOrNull { it.id == id } }
        val trimis = masa?.trimis ?: s.trimisTejghea
        // Label precedence: table label, then fiscal receipt number, then the active bill number.
        val eticheta = masa?.label ?: nrBon?.let { "Bon fiscal nr. $it" } ?: "Bon ${s.bonActiv}"

        // Prints only what remained unsent, so lines already sent to the kitchen are not printed
        // twice at payment.
        bileteNetrimise(s.lines, trimis, eticheta, masa?.seats ?: 0, masa?.staff?.takeIf { it.isNotBlank() } ?: s.operator.orEmpty())
            .forEach(::lanseazaTiparire)
    }

    /**
     * Uses the open table's screen lines, or the selected order's saved lines.
     */
    fun trimiteLaBucatarie() {
        val stare = _ui.value
        val idComanda = stare.masaDeschisa ?: stare.selectedOrderId
        val comanda = stare.orders.firstOrNull { it.id == idComanda }
        // Without an order no tickets are built, but marcheazaTrimis still runs.
        val lucrari = if (comanda == null) emptyList() else {
            val linii = if (stare.masaDeschisa != null) stare.lines else comanda.lines
            bileteNetrimise(linii, comanda.trimis, comanda.label, comanda.seats, comanda.staff.ifBlank { stare.operator.orEmpty() })
        }
        // Marking happens before printing starts, so the order is marked sent even if a print
        // later fails.
        marcheazaTrimis()
        lucrari.forEach(::lanseazaTiparire)
    }

    /** Marchează comanda deschisă sau selectată ca trimisă la bucătărie, cu toate cantitățile ei. */
    private fun marcheazaTrimis() {
        // No open table and no selected order leaves the state unchanged.
        _ui.update { st ->
            val idComanda = st.masaDeschisa ?: st.selectedOrderId ?: return@update st
            // Masa deschisă se salvează întâi în comanda ei.
            val salvat = if (st.masaDeschisa != null) st.cuComandaSalvata() else st
            // Orders without lines keep their state; the others become SENT_TO_KITCHEN with every
            // quantity marked sent.
            salvat.copy(orders = salvat.orders.map { order ->
                if (order.id != idComanda || order.lines.isEmpty()) order
                else order.copy(
                    state = OrderState.SENT_TO_KITCHEN,
                    trimis = order.lines.associate { it.id to it.qty },
                )
            })
        }
    }

    /** Salvează și închide masa deschisă după plată. */
    private fun elibereazaMasaPlatita() {
        // pay calls clearCart before this, so the save sees an empty cart and the order returns to
        // FREE with its sent map and staff cleared.
        _ui.update { st ->
            if (st.masaDeschisa == null) st
            else st.cuComandaSalvata().faraMasa()
        }
    }

    /**
     * Salvează coșul mesei deschise în comanda ei. Un coș gol eliberează masa; altfel starea devine
     * `stare` sau, fără ea, OPEN dacă masa era liberă.
     */
    private fun PosUiState.cuComandaSalvata(stare: OrderState? = null): PosUiState {
        // Without an open table the state is returned unchanged.
        val masa = masaDeschisa ?: return this
        val acum = System.currentTimeMillis()
        return copy(orders = orders.map { order ->
            if (order.id != masa) order
            else {
                // An empty cart resets the order to a free table.
                val gol = lines.isEmpty()
                // Example: a FREE table with lines becomes OPEN, a SENT_TO_KITCHEN one stays so,
                // and a given stare such as TO_PAY overrides both.
                val stareNoua = if (gol) OrderState.FREE
                else stare ?: if (order.state == OrderState.FREE) OrderState.OPEN else order.state
                // Se păstrează doar cantitățile trimise pentru liniile rămase în coș.
                val trimis = if (gol) emptyMap()
                else order.trimis.filterKeys { id -> lines.any { it.id == id } }
                // The opening time is set only the first time an order gets lines, and cleared
                // when it empties.
                val deschisLa = if (gol) 0L
                else if (order.deschisLa == 0L && order.openedMinutesAgo == 0) acum
                else order.deschisLa
                // Staff falls back to the current operator when the order has none.
                order.copy(
                    state = stareNoua,
                    openedMinutesAgo = if (gol) 0 else order.openedMinutesAgo,
                    staff = if (gol) "" else order.staff.ifBlank { operator.orEmpty() },
                    lines = lines,
                    trimis = trimis,
                    deschisLa = deschisLa,
                )
            }
        })
    }

    /** Închide masa: pe ecran revin liniile tejghelei. */
    private fun PosUiState.faraMasa(): PosUiState =
        cuLinii(liniiTejghea).copy(
            manualDiscountPercent = 0.0,
            masaDeschisa = null,
            bacsis = null,
            liniiTejghea = emptyList(),
        )

    // — Cod de bare —

    /**
     * Caută codul de bare în catalog și îl reține în UI; dacă găsește produsul, îl adaugă în coș.
     * Întoarce dacă produsul a fost găsit.
     */
    fun onBarcodeScanned(code: String, cantitate: Qty = Qty.ONE): Boolean {
        // A blank scan returns false at once, without touching lastScan.
        val cod = code.trim().ifBlank { return false }
        // Only an exact barcode match counts; the prefix search is used only by the search box.
        val produs = _ui.value.catalog.firstOrNull { it.barcode == cod }

        // The last scan is recorded even when no product matches.
        _ui.update { it.copy(lastScan = cod) }

        // addProduct applies the stock rule, so a found product can still be refused with a
        // warning.
        produs?.let { addProduct(it, cantitate) }
        return produs != null
    }

    /**
     * Quick payment: one tender for the whole total.
     */
    fun pay(tender: Tender) {
        val currentConfig = config.value
        val currentState = _ui.value
        if (currentState.lines.isEmpty()) return
        // Totals include manual discount and tip, the same way the full payment path computes
        // them.
        val totals = totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis)
        // CalculPlata.simpla builds a single-tender payment for that total.
        pay(CalculPlata.simpla(currentConfig, totals.total, tender))
    }

    fun pay(plata: Plata, client: ClientFactura? = null, cifBon: String? = null) {
        // The payment dialog hands an empty ClientFactura for a plain receipt: no invoice then.
        if (client == ClientFactura()) return pay(plata, null, cifBon)
        val currentConfig = config.value
        val currentState = _ui.value
        if (currentState.lines.isEmpty()) return
        // A receipt already printing blocks a second payment.
        if (_fiscal.value is FiscalUiState.Working) return

        // Kept for retryPayment, even when fiscal mode is off.
        ultimaPlata = plata
        ultimulClient = client
        ultimulCif = cifBon

        // Without fiscal mode the sale is only exported; no receipt number is recorded.
        if (!currentConfig.fiscalEnabled) {
            val totals = totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis)
            viewModelScope.launch {
                // Export runs in the background on the captured lines while the cart is cleared at
                // once.
                exportSale(currentState.lines, totals, currentConfig, plata, null, currentState.manualDiscountPercent, client)
            }
            // Kitchen remainders are computed from the snapshot before clearing, then the cart is
            // cleared and the table freed, in that order.
            trimiteRestulLaIncasare(currentState, null)
            numaraVanzarile(currentState.lines)
            clearCart(scrieInJurnal = false)
            elibereazaMasaPlatita()
            return
        }

        // CIF-ul de pe bon are prioritate; altfel, datele clientului de factura (daca are cod fiscal)
        val customer = cifBon?.trim()?.takeIf { it.isNotBlank() }?.let { FiscalCustomer(it) }
            ?: client?.takeIf { it.codFiscal.isNotBlank() }?.let { c ->
                FiscalCustomer(
                    vatNumber = c.codFiscal.trim(),
                    name = c.nume.trim().takeIf { it.isNotBlank() },
                    address = listOf(c.sediu, c.oras, c.judet).map { it.trim() }.filter { it.isNotEmpty() }
                        .joinToString(", ").takeIf { it.isNotBlank() },
                )
            }

        // The receipt request carries lines, totals, payment, discount and the optional fiscal
        // customer.
        val request = FiscalReceiptBuilder.build(
            currentState.lines, totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis),
            currentConfig, plata, currentState.manualDiscountPercent,
            customer,
        )
        // Set before launching so a second tap is blocked by the Working check.
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            // A thrown exception here is not caught, unlike the report operations in operatieCasa.
            when (val result = getPrinter().printReceipt(request, currentConfig)) {
                is FiscalResult.Success -> {
                    // The sale is exported with the receipt number and the same totals the receipt
                    // used.
                    val export = exportSale(
                        currentState.lines,
                        totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis),
                        currentConfig, plata, result.receiptNumber, currentState.manualDiscountPercent, client,
                    )
                    // Si factura pe rola, daca e configurata: tiparita ca text nefiscal,
                    // iar o eroare la tiparirea ei nu opreste plata
                    if (client != null && currentConfig.fiscalPrintInvoice) {
                        // runCatching swallows any failure of the roll invoice, so the payment
                        // still completes.
                        runCatching {
                            val factura = FacturaPeRola.compune(
                                sale = export,
                                client = client,
                                config = currentConfig,
                                numeFurnizor = numeFurnizor.value,
                            )
                            getPrinter().printNonFiscalText(factura, currentConfig)
                        }
                    }
                    // After a printed receipt the same steps run as without fiscal mode: kitchen
                    // remainder, sales counts, clearing and table release.
                    trimiteRestulLaIncasare(currentState, result.receiptNumber)
                    numaraVanzarile(currentState.lines)
                    clearCart(scrieInJurnal = false)
                    elibereazaMasaPlatita()
                    // Printed is set last, after the cart is cleared.
                    _fiscal.value = FiscalUiState.Printed(result.receiptNumber)
                }
                is FiscalResult.Failure -> {
                    // Unless configured to keep it, the cart is cleared with a GOLIRE_BON entry; a
                    // kept cart allows retryPayment.
                    if (!currentConfig.fiscalKeepCartOnFailure) clearCart()
                    // The main tender is passed so the dialog can show which payment failed.
                    _fiscal.value = FiscalUiState.Failed(result.error, plata.tenderPrincipal)
                }
            }
        }
    }

    fun retryPayment() {
        // Only a failed fiscal payment can be retried, and only when a previous payment exists.
        if (_fiscal.value !is FiscalUiState.Failed) return
        val plata = ultimaPlata ?: return
        pay(plata, ultimulClient, ultimulCif)
    }

    fun cancelOpenFiscalReceipt() {
        // Cancels a receipt left open on the device; Printed(null) signals success without a
        // receipt number.
        if (_fiscal.value is FiscalUiState.Working) return
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            _fiscal.value = when (val result = getPrinter().cancelOpenReceipt(config.value)) {
                is FiscalResult.Success -> FiscalUiState.Printed(null)
                is FiscalResult.Failure -> FiscalUiState.Failed(result.error, null)
            }
        }
    }

    fun testFiscalConnection() {
        // Checks the device link; success and failure reuse the receipt dialog states.
        if (_fiscal.value is FiscalUiState.Working) return
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            _fiscal.value = when (val result = getPrinter().checkConnection(config.value)) {
                is FiscalResult.Success -> FiscalUiState.Printed(null)
                is FiscalResult.Failure -> FiscalUiState.Failed(result.error, null)
            }
        }
    }

    /**
     * Resets the fiscal dialog, which also clears the busy flag.
     */
    fun dismissFiscalDialog() { _fiscal.value = FiscalUiState.Idle }
    /**
     * Conectează casa de marcat. Verifică legătura FĂRĂ să tipărească și, dacă găsește un bon
     * sau un document nefiscal rămas deschis, îl anulează, respectiv îl închide.
     * Dacă partea fiscală e inactivă, doar afișează motivul.
     */
    fun conecteazaCasa() {
        // Connects the register without printing and closes anything left open on it.
        val cfg = config.value
        // A reason for fiscal being inactive stops here and is shown as is.
        cfg.motivFiscalInactiv?.let {
            _stareCasa.value = StareCasa.INACTIVA
            _motivCasa.value = it
            return
        }
        // A connection already in progress is not started twice.
        if (_stareCasa.value == StareCasa.CONECTARE) return
        _stareCasa.value = StareCasa.CONECTARE
        _motivCasa.value = null
        viewModelScope.launch {
            val printer = getPrinter()
            // Failure marks the register unavailable with the device's message.
            when (val r = printer.checkConnection(cfg)) {
                is FiscalResult.Failure -> {
                    _stareCasa.value = StareCasa.INDISPONIBILA
                    _motivCasa.value = r.error.message
                }
                is FiscalResult.Success -> {
                    // Curăță documentele rămase deschise; o eroare aici nu oprește conectarea.
                    if (printer.lastHadOpenReceipt) {
                        // An open receipt left from an earlier session is cancelled; runCatching
                        // ignores any error.
                        FiscalLog.add("curățare: anulez bonul rămas deschis")
                        runCatching { printer.cancelOpenReceipt(cfg) }
                    }
                    if (printer.lastHadOpenNonFiscal) {
                        // An open non-fiscal document is closed the same way.
                        FiscalLog.add("curățare: închid documentul nefiscal rămas deschis")
                        runCatching { printer.closeOpenNonFiscal(cfg) }
                    }
                    // Ready even if the cleanup above failed.
                    _stareCasa.value = StareCasa.PREGATITA
                    _motivCasa.value = null
                }
            }
        }
    }

    /** Eliberează dispozitivul fiscal, dacă nu rulează o operație fiscală. */
    fun deconecteazaCasa() {
        // The device is not released while a fiscal operation runs.
        if (_fiscal.value is FiscalUiState.Working) return
        FiscalDeviceHolder.release()
        // Only a ready register returns to inactive; an unavailable one keeps its state and
        // reason.
        if (_stareCasa.value == StareCasa.PREGATITA) _stareCasa.value = StareCasa.INACTIVA
    }

    /** Curăță o operație fiscală rămasă deschisă: anulează bonul și închide documentul nefiscal. */
    fun elibereazaDocumentulDeschis() {
        // Unlike conecteazaCasa, this reports the cleanup result in the fiscal dialog.
        if (_fiscal.value is FiscalUiState.Working) return
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            val cfg = config.value
            val printer = getPrinter()
            // Both steps always run, whatever the first result.
            val b = printer.cancelOpenReceipt(cfg)
            val nf = printer.closeOpenNonFiscal(cfg)
            // Success of either step counts as success; when both fail, the receipt step's error
            // is shown.
            _fiscal.value = if (b is FiscalResult.Success || nf is FiscalResult.Success)
                FiscalUiState.Printed(null)
            else FiscalUiState.Failed((b as FiscalResult.Failure).error, null)
        }
    }

    /** Raportul X — starea de la ora curentă, fără să închidă ziua fiscală. */
    fun raportX() {
        // false asks the device for a report that does not close the fiscal day.
        operatieCasa("Raport X", "Raportul X a fost tipărit.") { cfg ->
            getPrinter().printDailyReport(cfg, false)
        }
    }

    /** Raportul Z — închide ziua fiscală. */
    fun raportZ() {
        // true closes the fiscal day.
        operatieCasa(
            "Raport Z", "Raportul Z a fost tipărit. Ziua fiscală e închisă."
        ) { cfg -> getPrinter().printDailyReport(cfg, true) }
    }

    /** Înregistrează prin casa de marcat o introducere sau o scoatere de numerar; suma e în bani. */
    fun miscareNumerar(sumaMinor: Long, intrare: Boolean) {
        // Zero or negative amounts are refused before the device is touched.
        if (sumaMinor <= 0L) {
            _operatieCasa.value = OperatieCasaState.Esuata("Scrie o sumă mai mare ca zero.")
            return
        }
        // Amount in bani shown in lei with the Romanian locale, e.g. 12345 becomes "123,45".
        val suma = String.format(
            Locale("ro", "RO"), "%.2f", sumaMinor / 100.0
        )
        val eticheta = if (intrare) "Introducere numerar" else "Scoatere numerar"
        // The direction flag goes to the device and picks the success message.
        operatieCasa(
            eticheta,
            if (intrare) "Au fost introduși $suma lei în casă."
            else "Au fost scoși $suma lei din casă."
        ) { cfg -> getPrinter().miscareNumerar(sumaMinor, intrare, cfg) }
    }

    /** Închide bannerul [OperatieCasaState], dacă operația nu mai rulează. */
    fun inchideOperatieCasa() {
        // A running operation keeps its banner.
        if (_operatieCasa.value !is OperatieCasaState.Lucreaza) _operatieCasa.value = OperatieCasaState.Idle
    }

    /** Rulează o operație de casă pe aparat, dacă nu e alta în curs și fiscalul e activ. */
    private fun operatieCasa(ce: String, mesajReusit: String, bloc: suspend (PosConfig) -> FiscalResult) {
        // One register operation at a time.
        if (_operatieCasa.value is OperatieCasaState.Lucreaza) return // ȋn curs
        // A payment or fiscal test in progress keeps the device busy.
        if (_fiscal.value is FiscalUiState.Working) return // aparatul e ocupat
        // The config is read once and passed to the block, so the whole operation uses one config.
        val config = config.value
        // An inactive fiscal reason is shown as the failure message.
        config.motivFiscalInactiv?.let {
            _operatieCasa.value = OperatieCasaState.Esuata(it)
            return
        }

        _operatieCasa.value = OperatieCasaState.Lucreaza(ce)
        // The fiscal log gets the operation name before it starts.
        jurnalizeazaOperatie(ce)
        viewModelScope.launch {
            // Any exception becomes a Failure of kind UNKNOWN, with the message or, failing that,
            // the exception text, and the exception as cause.
            val result = try {
                bloc(config)
            } catch (e: Throwable) {
                FiscalResult.Failure(
                    FiscalError(
                        FiscalError.Kind.UNKNOWN,
                        e.message ?: e.toString(),
                        e,
                    ),
                )
            }
            // Success joins the fixed message with the device's extra info when present; failure
            // shows the error message.
            _operatieCasa.value = when (result) {
                is FiscalResult.Success -> OperatieCasaState.Reusita(
                    listOfNotNull(mesajReusit, result.info).joinToString("\n"),
                )
                is FiscalResult.Failure -> OperatieCasaState.Esuata(result.error.message)
            }
        }
    }

    /** Notează în jurnalul fiscal operația pornită din Setări. */
    private fun jurnalizeazaOperatie(ce: String) {
        // Marks that the operation was started from Settings.
        FiscalLog.add("— $ce, din Setări")
    }

    // ---- Gestiunea operatorilor --------------------

    /** Citește lista de operatori din aparat. Doar pe legătura directă,
     *  nu prin ZFPLabServer. */
    fun readFiscalOperators() {
        // Via ZFPLAB the operator list cannot be read, so the dialog shows an explanatory error.
        if (config.value.fiscalTransport == FiscalTransport.ZFPLAB) {
            _operators.value = OperatorsUiState.Failed(
                FiscalError(
                    FiscalError.Kind.NOT_CONFIGURED,
                    "Citirea operatorilor merge doar pe legătura directă " +
                        "cu aparatul (Bluetooth sau rețea). Prin ZFPLabServer, " +
                        "parola se ia din interfața lui.",
                ),
            )
            return
        }
        // Working shows progress until the device answers.
        _operators.value = OperatorsUiState.Working
        viewModelScope.launch {
            val printer = getPrinter()
            val config = config.value
            _operators.value = when (val result = printer.readOperators(config)) {
                is FiscalOperatorsResult.Success -> OperatorsUiState.Loaded(result.operators)
                is FiscalOperatorsResult.Failure -> OperatorsUiState.Failed(result.error)
            }
        }
    }

    /** Închide dialogul cu lista de operatori. */
    fun dismissOperators() {
        // Resetting to Idle closes the dialog.
        _operators.value = OperatorsUiState.Idle
    }

    override fun onCleared() {
        // The fiscal device is released when the view model is cleared.
        FiscalDeviceHolder.release()
        super.onCleared()
    }

    // ---- Sincronizarea cu API-ul --------------------------

    /**
     * Sincronizează catalogul cu programul de gestiune. La reușită îl
     * reîncarcă din depozitul local și pornește sincronizarea firmei.
     *
     * [silent] = fără dialog de stare pentru operator.
     */
    fun syncCatalog(silent: Boolean = false) {
        // Without the Full licence nothing happens; a non-silent call shows the licence error.
        if (!refuzaFaraFull(silent)) return
        if (!silent) _net.value = NetUiState.Working
        // The periodic timer restarts at every attempt, even one that fails.
        ultimaSincronizare = System.currentTimeMillis()
        viewModelScope.launch {
            // Uses the API settings current when the coroutine starts.
            val result = catalogSync.sync(config.value.api)
            if (result is NetResult.Success) {
                // The reload passes no nomenclator, so categories are rebuilt from the product
                // category ids.
                applyCatalog(catalogRepository.load())
                // Company and stores are refreshed only after a successful catalog sync.
                sincronizeazaFirma()
            }
            // The hint is refreshed even after a failure.
            refreshHint()
            if (silent) return@launch
            // Synced reports the synced count and zero sent sales.
            _net.value = when (result) {
                is NetResult.Success -> NetUiState.Synced(result.value, 0)
                is NetResult.Failure -> NetUiState.Failed(result.error)
            }
        }
    }

    /** Conectarea la programul de gestiune e permisă doar cu licența Full. */
    var gestiunePermisa: Boolean = false

    /** Întoarce `true` dacă licența permite gestiunea; altfel, dacă nu e
     *  [silent], arată eroarea. */
    private fun refuzaFaraFull(silent: Boolean): Boolean {
        // Returns true when allowed, despite the refusing name; false means the caller stops.
        if (gestiunePermisa) return true
        // The error dialog appears only for calls made by the operator.
        if (!silent) _net.value = NetUiState.Failed(
            NetError(
                NetError.Kind.NOT_CONFIGURED,
                "Conectarea la programul de gestiune e cuprinsă în licența Full. " +
                    "Licența de față e Standard.",
            ),
        )
        return false
    }

    /** Trimite vânzările din coada locală spre programul de gestiune. */
    fun flushOutbox(silent: Boolean = false) {
        // Same licence gate as syncCatalog.
        if (!refuzaFaraFull(silent)) return
        if (!silent) _net.value = NetUiState.Working
        viewModelScope.launch {
            // Uses the API settings current when the coroutine starts.
            val result = outbox.flush(config.value.api)
            // The pending count is refreshed whatever the result.
            refreshPendingCount()
            if (silent) return@launch
            // Synced reports zero synced products and the count of sent sales.
            _net.value = when (result) {
                is NetResult.Success -> NetUiState.Synced(0, result.value)
                is NetResult.Failure -> NetUiState.Failed(result.error)
            }
        }
    }

    /**
     * Resetting to Idle closes the network dialog.
     */
    fun dismissNetDialog() {
        _net.value = NetUiState.Idle
    }

    /** Aplică un cod de împerechere din programul de gestiune: salvează
     *  adresa, tokenul și magazinul. Întoarce `false` dacă codul nu e valid. */
    fun applyPairingCode(raw: String): Boolean {
        // An unparsable code returns false without changing anything.
        val payload = PairingPayload.parse(raw) ?: return false
        // The known backend is forgotten so the next call detects it again for the new server.
        BackendGestiune.uita()
        // The save is asynchronous; true is returned before the new settings reach config.value.
        updateConfig {
            it.copy(
                api = it.api.copy(
                    baseUrl = payload.url,
                    token = payload.token,
                    store = payload.store,
                ),
            )
        }
        return true
    }

    // ---- Gestiune ----------------------------------------------------------

    /** Modifică setările API; la schimbarea adresei backendului îl uită pe cel vechi. */
    fun updateApi(transform: (ApiSettings) -> ApiSettings) {
        // The transform is applied here only to compare base URLs.
        val old = config.value.api
        val new = transform(old)

        // A new base URL makes the known backend type stale, so it is forgotten.
        if (new.baseUrl != old.baseUrl) BackendGestiune.uita()

        // The transform runs again inside updateConfig on the last saved API settings.
        updateConfig { it.copy(api = transform(it.api)) }
    }

    /**
     * Înregistrează aparatul pe backend și apoi sincronizează firma + gestiunile.
     * Nu face nimic dacă refuzaFaraFull nu permite.
     */
    fun pairWithServer() {
        // Pairing also requires the Full licence.
        if (!refuzaFaraFull(false)) return
        _net.value = NetUiState.Working
        viewModelScope.launch {
            // Registers this tablet's Android id; the server answers with register and store
            // names.
            when (val result = ApiClient(config.value.api).register(deviceId)) {
                is NetResult.Success -> {
                    // Saved through updateConfig, so concurrent config writes are not lost.
                    updateConfig { config ->
                        val registerName = result.value.registerName
                        val storeName = result.value.store
                        // Un nume de magazin gol de la server nu îl suprascrie pe cel existent.
                        config.copy(
                            api = config.api.copy(
                                store = storeName.ifBlank { config.api.store },
                                registerName = registerName,
                            ),
                        )
                    }
                    // The dialog shows the names from the server reply, not the saved config.
                    _net.value = NetUiState.Paired(result.value.registerName, result.value.store)
                    // Company and stores load silently after pairing.
                    sincronizeazaFirma()
                }
                is NetResult.Failure -> _net.value = NetUiState.Failed(result.error)
            }
        }
    }

    /**
     * Citește firma și gestiunile de pe backend. Păstrează gestiunea aleasă dacă
     * mai există, altfel o ia pe prima. În modul [silent] nu atinge starea de rețea.
     */
    fun sincronizeazaFirma(silent: Boolean = true) {
        // Silent by default; only the progress and final dialog depend on silent.
        if (!silent) _net.value = NetUiState.Working
        viewModelScope.launch {
            val client = ApiClient(config.value.api)
            // A failed company fetch ends the sync; a silent call shows nothing.
            val firma = when (val result = client.fetchFirma()) {
                is NetResult.Success -> result.value
                is NetResult.Failure -> {
                    if (!silent) _net.value = NetUiState.Failed(result.error)
                    return@launch
                }
            }
            // A failed store fetch is treated as an empty list, so the company is still saved.
            val gestiuniNoi = when (val raspuns = client.fetchGestiuni()) {
                is NetResult.Success -> raspuns.value
                else -> null
            } ?: emptyList()
            // The picker list is replaced even when empty.
            _gestiuni.value = gestiuniNoi
            // The saved store is kept if it is still listed, otherwise the first one is taken; an
            // empty list stores id 0 and an empty name.
            updateConfig { config ->
                val gestiune = gestiuniNoi.firstOrNull { it.id == config.api.idGestiune }
                    ?: gestiuniNoi.firstOrNull()
                config.copy(
                    api = config.api.copy(
                        idFirma = firma.idFirma,
                        numeFirma = firma.nume,
                        idGestiune = gestiune?.id ?: 0,
                        numeGestiune = gestiune?.nume ?: "",
                    ),
                )
            }
            // Only a non-silent call shows the paired dialog.
            if (!silent) {
                _net.value = NetUiState.Paired(config.value.api.registerName, firma.nume)
            }
        }
    }

    /**
     * Saves the chosen store id and name.
     */
    fun alegeGestiunea(gestiune: Gestiune) {
        updateConfig {
            it.copy(api = it.api.copy(idGestiune = gestiune.id, numeGestiune = gestiune.nume))
        }
    }

    /**
     * A health check result is shown as Paired with the register name and the server's reply.
     */
    fun testApiConnection() {
        _net.value = NetUiState.Working
        viewModelScope.launch {
            _net.value = when (val res = ApiClient(config.value.api).checkHealth()) {
                is NetResult.Success -> NetUiState.Paired(config.value.api.registerName, res.value)
                is NetResult.Failure -> NetUiState.Failed(res.error)
            }
        }
    }

    /**
     * Reads the queue size into the UI state.
     */
    private suspend fun refreshPendingCount() {
        _ui.update { it.copy(pendingSales = outbox.pendingCount()) }
    }

    /**
     * Logs the sale, builds the export record, queues it and tries to send the queue, returning
     * the record for the roll invoice.
     */
    private suspend fun exportSale(
        lines: List<CartLine>,
        totals: CartTotals,
        config: PosConfig,
        plata: Plata,
        receiptNumber: String?,
        discountPercent: Double,
        client: ClientFactura?
    ): SaleExport {
        // The journal amount is the collected sum, fees included, not the cart total.
        jurnal.scrie(Eveniment(
            laMs = System.currentTimeMillis(),
            tip = TipEveniment.VANZARE,
            descriere = "${lines.size} produse · ${plata.descriere(config.currency)}" +
                (client?.let { " · factură ${it.nume}" } ?: "") +
                (if (plata.taxe > Money.ZERO) " · taxe ${plata.taxe.format(config.currency)}"
                else "") +
                (receiptNumber?.let { " · bon fiscal $it" } ?: ""),
            sumaMinor = plata.incasat.minor,
            bon = _ui.value.bonActiv
        ))
        // The export id is the current millisecond time in base 36.
        val export = SaleExport(
            id = System.currentTimeMillis().toString(36),
            registerName = config.api.registerName.ifBlank { config.registerName },
            timestampIso = outbox.nowIso(),
            lines = liniiExport(lines, totals, config, plata, discountPercent),
            subtotalMinor = totals.subtotal.minor,
            discountMinor = totals.discount.minor,
            serviceChargeMinor = totals.serviceCharge.minor,
            vatMinor = totals.vat.minor,
            totalMinor = plata.incasat.minor,
            tender = if (plata.eCombinata) "COMBINAT" else plata.tenderPrincipal.name,
            taxeMinor = plata.taxe.minor,
            plataDetaliu = plata.descriere(config.currency),
            cashMinor = plata.cash.minor,
            cardMinor = plata.card.minor,
            ticheteMinor = plata.tichete.minor,
            client = client,
            fiscalReceiptNumber = receiptNumber,
            operatorSedonaId = _ui.value.sesiuneSedona?.id
        )
        // The sale is queued first, so it survives a failed send.
        outbox.enqueue(export)
        refreshPendingCount()
        // Sends right away, silently; without the Full licence the sale stays queued.
        flushOutbox(silent = true)
        return export
    }

    /**
     * Expands the cart into export lines, then adds negative discount lines and positive fee
     * lines.
     */
    private fun liniiExport(
        lines: List<CartLine>,
        totals: CartTotals,
        config: PosConfig,
        plata: Plata,
        discountPercent: Double
    ): List<SaleExport.Line> {
        // Synthetic lines have quantity 1, an empty product id, unit "-" and the taxa flag.
        fun linieSpeciala(name: String, total: Money, vatClass: VatClass) = SaleExport.Line(
            productId = "",
            name = name,
            quantity = 1.0,
            unitPriceMinor = total.minor,
            totalMinor = total.minor,
            vatClass = vatClass.letter,
            um = "-",
            vatRate = config.vatRate(vatClass),
            vatIncluded = config.vatIncludedInPrice,
            taxa = true
        )

        // A disabled discount feature exports no discount lines, matching totals.
        val discount = if (config.discountsEnabled) discountPercent else 0.0
        return buildList {
            // Each cart line is exported with unit "BUC", child lines included.
            lines.forEach { line ->
                add(SaleExport.Line(
                    productId = line.product.id,
                    name = line.product.name,
                    quantity = line.qty.toDouble(),
                    unitPriceMinor = line.unitPrice.minor,
                    totalMinor = line.total.minor,
                    vatClass = line.product.vatClass.letter,
                    um = "BUC",
                    cod = line.product.code,
                    barcode = line.product.barcode,
                    vatRate = config.vatRate(line.product.vatClass),
                    vatIncluded = config.vatIncludedInPrice
                ))
            }
            // The discount is split by VAT class so each class's tax base drops by its own share.
            if (discount > 0.0) {
                // Example: 10% on class A lines totalling 200.00 and class B lines totalling 50.00
                // gives bases 20.00 and 5.00.
                val baseByClass = lines.groupBy { it.product.vatClass }
                    .mapValues { (_, grupLinii) ->
                        grupLinii.fold(Money.ZERO) { acc, linie ->
                            acc + linie.total.percent(discount)
                        }
                    }
                // A class with zero base gets no discount line.
                baseByClass.forEach { (vatClass, base) ->
                    if (base <= Money.ZERO) return@forEach
                    // The class letter is added to the name only when more than one class has a
                    // base; the amount is negative.
                    add(linieSpeciala(
                        name = if (baseByClass.size > 1) "Discount " +
                            "${formatPercent(discount)} (${vatClass.letter})"
                        else "Discount ${formatPercent(discount)}",
                        total = Money(-base.minor),
                        vatClass = vatClass
                    ))
                }
            }
            // The tip goes on its own line with the VAT class configured for tips.
            if (totals.bacsis > Money.ZERO) add(linieSpeciala(
                name = "Bacșiș",
                total = totals.bacsis,
                vatClass = config.bacsisClasaTva
            ))
            // The name shows the integer part of the percentage, so 12.5 prints as "12%".
            if (totals.serviceCharge > Money.ZERO) add(linieSpeciala(
                name = "Taxa de serviciu ${config.serviceChargePercent.toInt()}%",
                total = totals.serviceCharge,
                vatClass = config.fiscalServiceVatClass
            ))
            // Processing, transport, packaging and card fees each get their own line with the fee
            // VAT class, only when positive.
            if (plata.taxaProcesare > Money.ZERO) add(linieSpeciala(
                name = "Taxa de procesare",
                total = plata.taxaProcesare,
                vatClass = config.taxeVatClass
            ))
            if (plata.taxaTransport > Money.ZERO) add(linieSpeciala(
                name = "Taxa de transport",
                total = plata.taxaTransport,
                vatClass = config.taxeVatClass
            ))
            if (plata.taxaAmbalare > Money.ZERO) add(linieSpeciala(
                name = "Taxa de ambalare",
                total = plata.taxaAmbalare,
                vatClass = config.taxeVatClass
            ))
            if (plata.taxaCard > Money.ZERO) add(linieSpeciala(
                name = "Comision card",
                total = plata.taxaCard,
                vatClass = config.taxeVatClass
            ))
        }
    }

    /** Produsele vizibile pentru ecranul POS, filtrate dupa categorie, cautare si pret. */
    fun visibleProducts(state: PosUiState = _ui.value): List<Product> {
        // Reads the current config for the zero-price and sort-by-sales options.
        val config = config.value
        // Null for "all" disables the category filter; otherwise products must be in the selected
        // category or a descendant.
        val allowedCategories = state.subarbore(state.selectedCategoryId)

        // A product must pass the category, search and price filters; with hiding on, zero-price
        // products are dropped.
        return state.catalog.filter { product ->
            (allowedCategories == null || product.categoryId in allowedCategories) &&
                (state.query.isBlank() || product.potrivesteCautarea(state.query)) &&
                (!config.hideZeroPriceProducts || product.price > Money.ZERO)
        }.let { produse ->
            if (config.sortareDupaVanzari) {
                // Products without sales score zero. The sort is stable, so ties keep catalog order.
                produse.sortedWith(SalesDescendingComparator(state))
            } else produse
        }
    }

    /**
     * Null when nothing is selected or the id has no order.
     */
    fun selectedOrder(state: PosUiState = _ui.value): Order? =
        state.orders.firstOrNull { it.id == state.selectedOrderId }


    /**
     * The totals calculation is in the companion so it needs no view model state.
     */
    companion object {
        /** Interval de liniste: 3 minute. */
        private const val LINISTE_MS = 3 * 60_000L

        /** Intervalul intre sincronizari: 1 minut. */
        private const val PAS_SINCRONIZARE_MS = 60_000L

        /** Totalurile cosului: subtotal, discount, taxa de serviciu, bacsis si TVA. */
        fun totals(
            lines: List<CartLine>,
            config: PosConfig,
            discountPercent: Double = 0.0,
            bacsis: Bacsis? = null
        ): CartTotals {
            // The subtotal sums the line totals, discounts already inside them.
            val subtotal = lines.map { it.total }.sum()
            // A disabled discount feature makes the percentage zero, so totals ignore the manual
            // discount.
            val discPct = if (config.discountsEnabled) discountPercent else 0.0

            // Net dupa discount, grupat pe clasa de TVA
            val netByVatClass = LinkedHashMap<VatClass, Money>()
            // Each line's net after discount goes into its VAT class bucket, keeping first-seen
            // order.
            lines.forEach { line ->
                val lineNet = line.total - line.total.percent(discPct)
                val vatClass = line.product.vatClass
                netByVatClass[vatClass] = (netByVatClass[vatClass] ?: Money.ZERO) + lineNet
            }
            // The discount is subtotal minus the net sum, so per-line rounding shows in it; e.g.
            // 10% on lines of 100.00 and 50.00 gives net 135.00 and discount 15.00.
            val discount = subtotal - netByVatClass.values.fold(Money.ZERO) { acc, m -> acc + m }
            val net = subtotal - discount

            // Service charge is a percent of the net after discount.
            val service = if (config.serviceChargeEnabled) {
                net.percent(config.serviceChargePercent)
            } else {
                Money.ZERO
            }
            // The service charge is taxed in its own configured VAT class.
            if (service > Money.ZERO) {
                netByVatClass[config.fiscalServiceVatClass] =
                    (netByVatClass[config.fiscalServiceVatClass] ?: Money.ZERO) + service
            }

            // VAT is computed per class; classes with no rate or a zero rate are left out.
            val vatByClass = netByVatClass.mapNotNull { (vatClass, amount) ->
                val rate = config.vatRate(vatClass) ?: return@mapNotNull null
                if (rate == 0.0) return@mapNotNull null
                // Prices with VAT included have the tax extracted from them; otherwise the rate is
                // applied on top.
                vatClass to if (config.vatIncludedInPrice) {
                    amount.vatIncluded(rate)
                } else {
                    amount.percent(rate)
                }
            }.toMap()
            val vat = vatByClass.values.fold(Money.ZERO) { acc, m -> acc + m }

            val totalNet = net + service
            // The tip is based on net, without service charge, and counts only when tips are
            // enabled and one is set.
            val bacsisVal =
                if (config.bacsisActiv && bacsis != null) bacsis.valoare(net) else Money.ZERO
            // Example: net 135.00, 10% service 13.50, no tip and VAT included gives 148.50; VAT
            // excluded adds it on top.
            val total = totalNet + bacsisVal + (if (config.vatIncludedInPrice) Money.ZERO else vat)

            return CartTotals(subtotal, discount, service, bacsisVal, vat, vatByClass, total)
        }
    }
}
