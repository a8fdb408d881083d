package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.net.ApiClient
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.net.NetResult
import ro.evvarel.pos.net.SalesOutbox

class PosViewModel(application: Application) : AndroidViewModel(application) {

    private val store = PosConfigStore(application)
    private val outbox = SalesOutbox(application)

    /** Identificatorul stabil al acestui aparat. */
    private val deviceId: String = DeviceId.get(application)

    /** Configul persistat expus ca StateFlow. */
    val config: StateFlow<PosConfig> = store.config
        .stateIn(viewModelScope, SharingStarted.Eagerly, PosConfig())

    private val _ui = MutableStateFlow(PosUiState())
    private val _net = MutableStateFlow<NetUiState>(NetUiState.Idle)
    private val _gestiuni = MutableStateFlow<List<Gestiune>>(emptyList())

    /** Gestiunile firmei. */
    val gestiuni: StateFlow<List<Gestiune>> = _gestiuni

    // ---- Configurare ----------------------------------------------------

    /**
     * Înregistrează aparatul pe backend și apoi sincronizează firma + gestiunile.
     * Nu face nimic dacă refuzaFaraFull nu permite.
     */
    fun pairWithServer() {
        if (!refuzaFaraFull(false)) return
        _net.value = NetUiState.Working
        viewModelScope.launch {
            when (val result = ApiClient(config.value.api).register(deviceId)) {
                is NetResult.Success -> {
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
                    // The shown store name comes from the server even when blank, while the saved
                    // config keeps the old name in that case.
                    _net.value = NetUiState.Paired(result.value.registerName, result.value.store)
                    // This runs in silent mode, so a failure here leaves the state as Paired.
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
        if (!silent) _net.value = NetUiState.Working
        viewModelScope.launch {
            // One client serves both fetches, so both use the same api settings even if config
            // changes in between.
            val client = ApiClient(config.value.api)
            // If the firma fetch fails, the coroutine ends before gestiuni or config are touched,
            // so the stored firma stays as it was.
            val firma = when (val result = client.fetchFirma()) {
                is NetResult.Success -> result.value
                is NetResult.Failure -> {
                    if (!silent) _net.value = NetUiState.Failed(result.error)
                    return@launch
                }
            }
            // A failed gestiuni fetch counts as an empty list, so the saved gestiune is then reset
            // to id 0 and an empty name.
            val gestiuniNoi = when (val raspuns = client.fetchGestiuni()) {
                is NetResult.Success -> raspuns.value
                else -> null
            } ?: emptyList()
            _gestiuni.value = gestiuniNoi
            // The current gestiune is kept only if its id is still in the new list; otherwise the
            // first one is used, or 0 and "" when the list is empty.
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
            if (!silent) {
                _net.value = NetUiState.Paired(config.value.api.registerName, firma.nume)
            }
        }
    }

    /**
     * The id and name are written in one copy so they always describe the same gestiune.
     */
    fun alegeGestiunea(gestiune: Gestiune) {
        updateConfig {
            it.copy(api = it.api.copy(idGestiune = gestiune.id, numeGestiune = gestiune.nume))
        }
    }

    fun testApiConnection() {
        _net.value = NetUiState.Working
        viewModelScope.launch {
            // The health response is shown in the Paired field that otherwise holds the store
            // name.
            _net.value = when (val res = ApiClient(config.value.api).checkHealth()) {
                is NetResult.Success -> NetUiState.Paired(config.value.api.registerName, res.value)
                is NetResult.Failure -> NetUiState.Failed(res.error)
            }
        }
    }

    private suspend fun refreshPendingCount() {
        _ui.update { it.copy(pendingCount = outbox.pendingCount()) }
    }
}
