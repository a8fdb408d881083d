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
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Eveniment
import ro.evvarel.pos.data.Jurnal
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.TipEveniment
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.net.ApiClient
import ro.evvarel.pos.net.ApiLog
import ro.evvarel.pos.net.NetResult
import ro.evvarel.pos.net.OperatorSedona
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.ImprimanteStore

class PosViewModel(app: Application) : AndroidViewModel(app) {

    private val store = PosConfigStore(app)
    private val _ui = MutableStateFlow(PosUiState())

    /**
     * Eager sharing makes config.value readable at once, holding the defaults until the store
     * emits.
     */
    val config: StateFlow<PosConfig> = store.config.stateIn(
        viewModelScope, SharingStarted.Eagerly, PosConfig()
    )

    val jurnal = Jurnal(app)
    private val imprimante = ImprimanteStore(app)
    val tiparire: StateFlow<ConfigTiparire> = imprimante.config.stateIn(
        viewModelScope, SharingStarted.Eagerly, ConfigTiparire()
    )

    // ---- Operatori Sedona (lista + login din dialogul de login) --------
    private val _operatoriSedona = MutableStateFlow<List<OperatorSedona>>(emptyList())
    val operatoriSedona: StateFlow<List<OperatorSedona>> = _operatoriSedona
    private val _eroareOperatoriSedona = MutableStateFlow<String?>(null)
    val eroareOperatoriSedona: StateFlow<String?> = _eroareOperatoriSedona
    private val _loginSedona = MutableStateFlow<LoginSedonaState>(LoginSedonaState.Idle)
    val loginSedona: StateFlow<LoginSedonaState> = _loginSedona

    private var gestiunePermisa = false

    /**
     * Programează numele operatorului în casa de marcat.
     */
    private fun trimiteNumeleInCasa(nume: String) {
        val cfg = config.value
        if (!cfg.fiscalReady || nume.isBlank()) return
        viewModelScope.launch {
            // A thrown exception becomes a Failure, so it is logged like any other refusal and
            // does not end the coroutine.
            val res = runCatching { printer.programeazaOperator(nume, cfg) }
                .getOrElse { FiscalResult.Failure(FiscalError(
                    FiscalError.Kind.UNKNOWN,
                    it.message ?: ""
                )) }
            if (res is FiscalResult.Failure) {
                FiscalLog.add("Numele operatorului n-a putut fi programat: ${res.error.message}")
                // The extra hint is added only when the register's message mentions "raport".
                if (res.error.message.orEmpty().contains("raport", ignoreCase = true))
                    FiscalLog.add("   Casa nu redenume\u0219te un operator cu v\u00e2nz\u0103ri nezerate. Numele se va programa de la sine la prima autentificare de dup\u0103 raportul Z.")
            }
        }
    }

    /** Ieşire din sesiunea operatorului. */
    fun logout() {
        // The name is read before the state is cleared so the journal entry can still name the
        // operator.
        val nume = _ui.value.operator
        _ui.update { it.copy(operator = null, sesiuneSedona = null) }
        _loginSedona.value = LoginSedonaState.Idle
        if (nume != null)
            jurnalizeaza(TipEveniment.IESIRE, "$nume a ie\u0219it din cont")
    }

    fun incarcaOperatoriSedona() {
        val api = config.value.api
        // With Sedona operators turned off, the list and the error are cleared so nothing stale
        // stays on screen.
        if (!config.value.folosesteOperatoriSedona) {
            _operatoriSedona.value = emptyList()
            _eroareOperatoriSedona.value = null
            return
        }
        // The checks run in order and the first failing one sets the error, leaving the current
        // list unchanged.
        if (!gestiunePermisa) {
            _eroareOperatoriSedona.value = "Licen\u021ba de fa\u021b\u0103 nu cuprinde leg\u0103tura cu programul de gestiune."
            return
        }
        if (!api.paired) {
            _eroareOperatoriSedona.value = "Tableta nu e \u00eemperecheat\u0103 cu serverul de gestiune (Set\u0103ri \u2192 Server)."
            return
        }
        viewModelScope.launch {
            when (val r = ApiClient(api).operatori()) {
                is NetResult.Success -> {
                    _operatoriSedona.value = r.value
                    _eroareOperatoriSedona.value = null
                }
                is NetResult.Failure -> {
                    // On failure the previous list is kept and only the error changes.
                    _eroareOperatoriSedona.value = r.error.message
                }
            }
        }
    }

    fun loginOperatorSedona(operator: OperatorSedona, parola: String) {
        // Working is set before the coroutine starts so the dialog reacts immediately.
        _loginSedona.value = LoginSedonaState.Working
        viewModelScope.launch {
            val api = config.value.api
            val client = ApiClient(api)
            when (val r = client.loginOperator(operator.id, parola)) {
                is NetResult.Success -> {
                    val sesiune = r.value
                    // A blank name from the server falls back to the name shown in the operator
                    // list.
                    val nume = sesiune.nume.ifBlank { operator.nume }
                    _loginSedona.value = LoginSedonaState.Idle
                    _ui.update {
                        it.copy(
                            operator = nume,
                            sesiuneSedona = sesiune
                        )
                    }
                    jurnalizeaza(TipEveniment.AUTENTIFICARE, "$nume a deschis casa (Sedona)")
                    if (!sesiune.vindeFaraStoc)
                        ApiLog.add("operator $nume: f\u0103r\u0103 drept de v\u00e2nzare cu stoc negativ")
                    // Runs after the session is stored and only works when the register is
                    // fiscally ready and the name is not blank.
                    trimiteNumeleInCasa(nume)
                }
                is NetResult.Failure -> {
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
        // Without a Sedona session there is no stock limit.
        val sesiune = stare.sesiuneSedona ?: return null
        if (sesiune.vindeFaraStoc) return null
        // A product with unknown stock is never blocked.
        val stoc = product.stock ?: return null
        val dejaInCos = stare.lines
            .filter { it.product.id == product.id }
            .fold(Qty.ZERO) { acc, line -> acc + line.qty }
        // Counts every cart line for the same product id plus the requested quantity, so splitting
        // a sale across lines cannot get past the limit. With stock 5, 3 already in the cart and 3
        // requested, 6 > 5 is refused, while 2 requested (5 <= 5) passes.
        if ((dejaInCos + cerut).toDouble() <= stoc) return null
        return "\u201e${product.name}\u201d nu are stoc" +
            (if (stoc > 0) " destul: \u00een gestiune sunt $stoc." else " \u00een gestiune.") +
            " Operatorul ${sesiune.nume} n-are dreptul s\u0103 v\u00e2nd\u0103 cu stoc negativ."
    }

    private fun jurnalizeaza(tip: TipEveniment, descriere: String) {
        viewModelScope.launch {
            jurnal.scrie(Eveniment(System.currentTimeMillis(), tip, descriere))
        }
    }

    fun selectOrder(id: String) {
        _ui.update { it.copy(orderId = id) }
    }

    fun salveazaTiparire(c: ConfigTiparire) {
        viewModelScope.launch { imprimante.salveaza(c) }
    }

}
