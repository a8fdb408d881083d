package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.data.Jurnal
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.sala.PlanSalaStore
import ro.evvarel.pos.net.CatalogRepository
import ro.evvarel.pos.net.CatalogSync
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.net.OperatorSedona
import ro.evvarel.pos.net.SalesOutbox
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.ImprimanteStore
import ro.evvarel.pos.tiparire.Tiparire

/**
 * ViewModel-ul terminalului POS.
 */
class PosViewModel(application: Application) : AndroidViewModel(application) {

    /** Starea casei de marcat. */
    enum class StareCasa {
        INACTIVA,
        CONECTARE,
        PREGATITA,
        INDISPONIBILA,
    }

    /**
     * Property initializers run in declaration order, so localCatalog must stay above catalogSync
     * and catalogRepository above tiparitor.
     */
    private val store = PosConfigStore(application)
    internal val catalogRepository = CatalogRepository()
    internal val localCatalog = LocalCatalog(application)
    private val catalogSync = CatalogSync(localCatalog)
    private val outbox = SalesOutbox(application)
    private val planSala = PlanSalaStore(application)
    private val imprimante = ImprimanteStore(application)
    private val tiparitor = Tiparire(application, catalogRepository)

    /** Serializeaza tiparirile. */
    private val coadaTiparire = Mutex()

    /** Configuratia tiparirii, din imprimante. */
    val tiparire: StateFlow<ConfigTiparire> = imprimante.config.stateIn(viewModelScope, SharingStarted.Eagerly, ConfigTiparire())

    private val jurnal = Jurnal(application)
    /**
     * ANDROID_ID can come back null; every device where that happens shares the id "unknown".
     */
    private val deviceId: String = android.provider.Settings.Secure.getString(
        application.contentResolver, android.provider.Settings.Secure.ANDROID_ID
    ) ?: "unknown"

    /**
     * Eagerly starts collecting when the view model is created; until the store emits, readers see
     * the PosConfig() defaults.
     */
    val config: StateFlow<PosConfig> = store.config
        .stateIn(viewModelScope, SharingStarted.Eagerly, PosConfig())

    /** Numele furnizorului din configurare. */
    val numeFurnizor: StateFlow<String> = store.nume
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Internal, so code in the same module can write the UI state directly; outside the module
     * only ui can be read.
     */
    internal val _ui = MutableStateFlow(PosUiState())
    val ui: StateFlow<PosUiState> = _ui.asStateFlow()

    private val _fiscal = MutableStateFlow(FiscalUiState())
    val fiscal: StateFlow<FiscalUiState> = _fiscal.asStateFlow()

    private val _net = MutableStateFlow(NetUiState())
    val net: StateFlow<NetUiState> = _net.asStateFlow()

    private var ultimulClient: ClientFactura? = null
    private var ultimulCif: String? = null

    private var ultimaPlata: Plata? = null

    /** Momentul ultimei sincronizari, in milisecunde. */
    private var ultimaSincronizare = 0L

    /** Momentul ultimei activitati in terminal. */
    internal var ultimaActivitate: Long = 0L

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
     * Starts as INACTIVA, and motivCasa stays null until a reason is set.
     */
    private val _stareCasa = MutableStateFlow(StareCasa.INACTIVA)
    val stareCasa: StateFlow<StareCasa> = _stareCasa.asStateFlow()

    private val _motivCasa = MutableStateFlow<String?>(null)
    val motivCasa: StateFlow<String?> = _motivCasa.asStateFlow()

    private val _operatieCasa = MutableStateFlow(OperatieCasaState())
    val operatieCasa: StateFlow<OperatieCasaState> = _operatieCasa.asStateFlow()

    /** Lista operatorilor. */
    private val _operators = MutableStateFlow(OperatorsUiState())
    val operators: StateFlow<OperatorsUiState> = _operators.asStateFlow()

    private var gestiunePermisa = false

    private val _gestiuni = MutableStateFlow<List<Gestiune>>(emptyList())
    val gestiuni: StateFlow<List<Gestiune>> = _gestiuni.asStateFlow()

    /**
     * LINISTE_MS is 180,000 ms, equal to three PAS_SINCRONIZARE_MS steps of 60,000 ms.
     */
    companion object {
        /** Interval de liniste: 3 minute. */
        private const val LINISTE_MS = 3 * 60_000L

        /** Intervalul intre sincronizari: 1 minut. */
        private const val PAS_SINCRONIZARE_MS = 60_000L
    }
}
