package ro.evvarel.pos

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.data.Jurnal
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.sala.PlanSalaStore
import ro.evvarel.pos.license.LicenseStore
import ro.evvarel.pos.net.CatalogRepository
import ro.evvarel.pos.net.CatalogSync
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.net.OperatorSedona
import ro.evvarel.pos.net.SalesOutbox
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.ImprimanteStore
import ro.evvarel.pos.tiparire.Tiparire

class PosViewModel(app: Application) : AndroidViewModel(app) {

    enum class StareCasa {
        INACTIVA,
        CONECTARE,
        PREGATITA,
        INDISPONIBILA,
    }

    private val store = PosConfigStore(app)
    private val catalogRepository = CatalogRepository(app)
    internal val localCatalog = LocalCatalog(app)
    private val catalogSync = CatalogSync(catalogRepository)
    private val outbox = SalesOutbox(app)
    private val planSala = PlanSalaStore(app)
    private val imprimante = ImprimanteStore(app)
    private val tiparitor = Tiparire(app)
    // Coada de tipărire: o singură tipărire pe rând.
    private val coadaTiparire = Mutex()
    private val tiparire: StateFlow<ConfigTiparire> = imprimante.config
    private val jurnal = Jurnal(app)
    /**
     * ANDROID_ID may be null. The random fallback is not stored, so it differs for each new
     * instance of this view model.
     */
    private val deviceId: String = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        ?: UUID.randomUUID().toString()

    /**
     * The collectors in init stay subscribed for the view model's lifetime, so config.value read
     * in the loop follows the store. Until the store emits, it holds PosConfig().
     */
    val config: StateFlow<PosConfig> =
        store.config.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PosConfig())

    // Numele furnizorului, derivat din starea licenței; "" până la prima valoare.
    val numeFurnizor: StateFlow<String> = LicenseStore(app).stare
        .map { it?.snapshot?.offer?.provider?.name.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val _ui = MutableStateFlow(PosUiState())
    val ui: StateFlow<PosUiState> = _ui.asStateFlow()

    private val _fiscal = MutableStateFlow<FiscalUiState>(FiscalUiState.Idle)
    val fiscal: StateFlow<FiscalUiState> = _fiscal.asStateFlow()

    private val _net = MutableStateFlow<NetUiState>(NetUiState.Idle)
    val net: StateFlow<NetUiState> = _net.asStateFlow()

    /**
     * The 3-minute idle window also counts from creation.
     */
    private var ultimaActivitate = System.currentTimeMillis()
    /**
     * Counting from creation means the first periodic sync waits one full interval.
     */
    private var ultimaSincronizare = System.currentTimeMillis()

    init {
        // Config-ul imprimantelor și planul sălii se încarcă de pe disc.
        viewModelScope.launch {
            imprimante.incarca()
        }
        viewModelScope.launch {
            planSala.incarca()
            planSala.plan.collect { plan -> _ui.update { it.copy(planSala = plan) } }
        }
        // Catalogul se încarcă din memoria locală, apoi se recalculează
        // numărul de vânzări aflate în coadă.
        viewModelScope.launch {
            applyCatalog(catalogRepository.load())
            refreshPendingCount()
        }
        // Vânzările recente se reflectă în starea ecranului.
        viewModelScope.launch {
            localCatalog.vanzariRecente().collect { vanzari ->
                _ui.update { it.copy(vanzariRecente = vanzari) }
            }
        }
        // La schimbarea sursei catalogului, catalogul se reîncarcă din memoria locală.
        viewModelScope.launch {
            // The first value, including the PosConfig() default, also triggers a load alongside
            // the one at startup. collectLatest cancels a load still running if the source changes
            // again.
            config.map { it.catalogSource }.distinctUntilChanged().collectLatest {
                applyCatalog(catalogRepository.load())
            }
        }
        // La schimbarea adresei serverului sau a numelui casei, ecranul se actualizează.
        viewModelScope.launch {
            // A blank address is ignored, so the previous server stays on screen. Only a change of
            // address or register name resets the session flags; other api fields do not.
            config.map { it.api }
                .filter { it.baseUrl.isNotBlank() }
                .distinctUntilChanged { a, b -> a.baseUrl == b.baseUrl && a.registerName == b.registerName }
                .collect { server ->
                    _ui.update { st ->
                        st.copy(
                            serverUrl = server.baseUrl,
                            registerName = server.registerName,
                            sessionClosed = false,
                            sessionNeedsInit = false,
                        )
                    }
                }
        }

        // Orice schimbare a liniilor din coș contează ca activitate.
        viewModelScope.launch {
            // Only changes to the cart lines reset the idle timer; other UI updates do not. The
            // first emission at startup also counts as activity.
            _ui.map { it.lines }.distinctUntilChanged().collect {
                ultimaActivitate = System.currentTimeMillis()
            }
        }

        // Reîmprospătare periodică: la fiecare 60 de secunde, dacă terminalul e
        // asociat, gestiunea e permisă, coșul e gol, nu a existat activitate de
        // cel puțin 3 minute și a trecut intervalul din config, sincronizează
        // catalogul și trimite vânzările din coadă.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                val cfg = config.value
                val minute = cfg.sincronizareCatalogMinute
                if (cfg.catalogSource == CatalogSource.LOCAL || !cfg.api.paired || !gestiunePermisa) {
                    continue
                }
                if (_ui.value.lines.isNotEmpty()) continue
                // A zero or negative interval turns periodic sync off.
                if (minute <= 0) continue
                val acum = System.currentTimeMillis()
                val idle = acum - ultimaActivitate
                if (idle < 180_000) continue
                val scurs = acum - ultimaSincronizare
                // Long multiplication avoids Int overflow; for example, 15 minutes gives 900_000
                // ms. Checks run only once a minute, so a sync can start up to a minute after the
                // interval has passed.
                if (scurs >= minute * 60_000L) {
                    // This is set before the calls, so a failed sync still waits a whole interval
                    // before it is retried.
                    ultimaSincronizare = acum
                    syncCatalog(silent = true)
                    flushOutbox(silent = true)
                }
            }
        }
    }

    private var nextLineId = 1000L

    private val _operatoriSedona = MutableStateFlow<List<OperatorSedona>>(emptyList())
    val operatoriSedona: StateFlow<List<OperatorSedona>> = _operatoriSedona.asStateFlow()

    private val _eroareOperatoriSedona = MutableStateFlow<String?>(null)
    val eroareOperatoriSedona: StateFlow<String?> = _eroareOperatoriSedona.asStateFlow()

    private val _loginSedona = MutableStateFlow<LoginSedonaState>(LoginSedonaState.Idle)
    val loginSedona: StateFlow<LoginSedonaState> = _loginSedona.asStateFlow()

    private val _stareCasa = MutableStateFlow(StareCasa.INACTIVA)
    val stareCasa: StateFlow<StareCasa> = _stareCasa.asStateFlow()

    private val _motivCasa = MutableStateFlow<String?>(null)
    val motivCasa: StateFlow<String?> = _motivCasa.asStateFlow()

    private val _operatieCasa = MutableStateFlow<OperatieCasaState>(OperatieCasaState.Idle)
    val operatieCasa: StateFlow<OperatieCasaState> = _operatieCasa.asStateFlow()

    private val _operators = MutableStateFlow<OperatorsUiState>(OperatorsUiState.Idle)
    val operators: StateFlow<OperatorsUiState> = _operators.asStateFlow()

    /**
     * The periodic loop reads this; while it is false, periodic sync is skipped.
     */
    var gestiunePermisa = true
        private set

    private val _gestiuni = MutableStateFlow<List<Gestiune>>(emptyList())
    val gestiuni: StateFlow<List<Gestiune>> = _gestiuni.asStateFlow()
}
