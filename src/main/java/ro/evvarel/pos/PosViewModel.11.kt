package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalDeviceHolder
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalOperatorsResult
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.net.CatalogRepository
import ro.evvarel.pos.net.CatalogSync
import ro.evvarel.pos.net.NetError
import ro.evvarel.pos.net.NetResult
import ro.evvarel.pos.net.PairingPayload
import ro.evvarel.pos.net.SalesOutbox
import ro.evvarel.pos.net.ApiSettings

class PosViewModel(application: Application) : AndroidViewModel(application) {

    private val catalogRepository = CatalogRepository(application)
    private val catalogSync = CatalogSync(catalogRepository)
    /** Coada locală a vânzărilor de trimis spre programul de gestiune. */
    private val outbox = SalesOutbox(application)

    private val _config = MutableStateFlow(loadConfig())
    val config: StateFlow<PosConfig> = _config

    private val _fiscal = MutableStateFlow<FiscalUiState>(FiscalUiState.Idle)
    private val _net = MutableStateFlow<NetUiState>(NetUiState.Idle)

    /** Momentul ultimei sincronizări a catalogului (ms). */
    private var ultimaSincronizare = 0L

    private val _operators = MutableStateFlow<OperatorsUiState>(OperatorsUiState.Idle)
    /** Lista de operatori citită din aparat. */
    val operators: StateFlow<OperatorsUiState> = _operators

    // ---- Operații de casă ---------------------

    private val _operatieCasa = MutableStateFlow<OperatieCasaState>(OperatieCasaState.Idle)

    /** Starea operației în curs / ultima operație de casă, pentru afișare. */
    val operatieCasa: StateFlow<OperatieCasaState> = _operatieCasa

    /** Rulează o operație de casă pe aparat, dacă nu e alta în curs și fiscalul e activ. */
    private fun operatieCasa(ce: String, mesajReusit: String, bloc: suspend (PosConfig) -> FiscalResult) {
        // Only one cash operation may run at a time; a call made while one is running is dropped
        // without any message.
        if (_operatieCasa.value is OperatieCasaState.Lucreaza) return // ȋn curs
        if (_fiscal.value is FiscalUiState.Working) return // aparatul e ocupat
        val config = config.value
        // A non-null inactive reason is shown as a failure, and the device is never contacted.
        config.motivFiscalInactiv?.let {
            _operatieCasa.value = OperatieCasaState.Esuata(it)
            return
        }

        // The state is set to working before the coroutine starts, so a second call made right
        // away already stops at the first check.
        _operatieCasa.value = OperatieCasaState.Lucreaza(ce)
        jurnalizeazaOperatie(ce)
        viewModelScope.launch {
            // Any exception from the block becomes a Failure, so the state always leaves the
            // working state and shows the message.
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
            // The success text is the fixed message plus the device info on a new line; when info
            // is null, only the fixed message is shown.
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
        FiscalLog.add("— $ce, din Setări")
    }

    // ---- Gestiunea operatorilor --------------------

    /** Citește lista de operatori din aparat. Doar pe legătura directă,
     *  nu prin ZFPLabServer. */
    fun readFiscalOperators() {
        // Over the ZFPLab transport the read is refused before the working state is set, so no
        // spinner appears.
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
        _operators.value = OperatorsUiState.Idle
    }

    override fun onCleared() {
        // The shared fiscal device is released when this view model is cleared.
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
        if (!refuzaFaraFull(silent)) return
        if (!silent) _net.value = NetUiState.Working
        // This records when the sync was attempted, before the result is known, whether or not it
        // succeeds.
        ultimaSincronizare = System.currentTimeMillis()
        viewModelScope.launch {
            val result = catalogSync.sync(config.value.api)
            if (result is NetResult.Success) {
                // The catalog reload and the company sync run only on success, but the hint is
                // refreshed either way.
                applyCatalog(catalogRepository.load())
                sincronizeazaFirma()
            }
            refreshHint()
            // A silent sync never touches the dialog state, not even on failure.
            if (silent) return@launch
            // The first count is the catalog result. The flush path fills the second one.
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
        // True means the licence allows the backend link. Callers return early on false.
        if (gestiunePermisa) return true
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
        if (!refuzaFaraFull(silent)) return
        if (!silent) _net.value = NetUiState.Working
        viewModelScope.launch {
            val result = outbox.flush(config.value.api)
            // The pending count is refreshed even when the flush fails, because some sales may
            // already have been sent.
            refreshPendingCount()
            if (silent) return@launch
            _net.value = when (result) {
                is NetResult.Success -> NetUiState.Synced(0, result.value)
                is NetResult.Failure -> NetUiState.Failed(result.error)
            }
        }
    }

    fun dismissNetDialog() {
        _net.value = NetUiState.Idle
    }

    /** Aplică un cod de împerechere din programul de gestiune: salvează
     *  adresa, tokenul și magazinul. Întoarce `false` dacă codul nu e valid. */
    fun applyPairingCode(raw: String): Boolean {
        val payload = PairingPayload.parse(raw) ?: return false
        // The old backend is forgotten only after the code has parsed, so an invalid code leaves
        // the address, token and store unchanged.
        BackendGestiune.uita()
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
        val old = config.value.api
        val new = transform(old)

        // The cached backend is dropped only when the base URL changes; a new token or store alone
        // keeps it.
        if (new.baseUrl != old.baseUrl) BackendGestiune.uita()

        updateConfig { it.copy(api = transform(it.api)) }
    }
}
