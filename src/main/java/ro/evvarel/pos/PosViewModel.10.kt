package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalDeviceHolder
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalResult

// This file is an excerpt of PosViewModel: it holds the cash-register connection state,
// the fiscal document actions (reports, cash movements, open-operation handling).
// Members used here and declared elsewhere in the class:
//   private fun getPrinter(): FiscalPrinter
//   private fun operatieCasa(ce: String, mesajReusit: String, bloc: suspend (PosConfig) -> FiscalResult)
// The value of `config` is assigned elsewhere in the class.
class PosViewModel(application: Application) : AndroidViewModel(application) {

    val config: StateFlow<PosConfig>

    /** Starea conectării la casa de marcat. */
    enum class StareCasa { INACTIVA, CONECTARE, PREGATITA, INDISPONIBILA }

    private val _fiscal = MutableStateFlow<FiscalUiState>(FiscalUiState.Idle)

    private val _stareCasa = MutableStateFlow(StareCasa.INACTIVA)

    private val _motivCasa = MutableStateFlow<String?>(null)
    val motivCasa: StateFlow<String?> = _motivCasa

    private val _operatieCasa = MutableStateFlow<OperatieCasaState>(OperatieCasaState.Idle)
    val operatieCasa: StateFlow<OperatieCasaState> = _operatieCasa

    /**
     * Conectează casa de marcat. Verifică legătura FĂRĂ să tipărească și, dacă găsește un bon
     * sau un document nefiscal rămas deschis, îl anulează, respectiv îl închide.
     * Dacă partea fiscală e inactivă, doar afișează motivul.
     */
    fun conecteazaCasa() {
        // Read once so the check and both cleanups all use the same config, even if it changes
        // while the coroutine runs.
        val cfg = config.value
        // An inactive fiscal side never contacts the device; the state is forced to INACTIVA and
        // the reason is shown.
        cfg.motivFiscalInactiv?.let {
            _stareCasa.value = StareCasa.INACTIVA
            _motivCasa.value = it
            return
        }
        // Ignores repeat taps while a connection attempt is already running.
        if (_stareCasa.value == StareCasa.CONECTARE) return
        _stareCasa.value = StareCasa.CONECTARE
        _motivCasa.value = null
        viewModelScope.launch {
            val printer = getPrinter()
            when (val r = printer.checkConnection(cfg)) {
                is FiscalResult.Failure -> {
                    _stareCasa.value = StareCasa.INDISPONIBILA
                    _motivCasa.value = r.error.message
                }
                is FiscalResult.Success -> {
                    // Curăță documentele rămase deschise; o eroare aici nu oprește conectarea.
                    if (printer.lastHadOpenReceipt) {
                        FiscalLog.add("curățare: anulez bonul rămas deschis")
                        // Cleanup results are ignored, and runCatching keeps an exception here
                        // from stopping the state reaching PREGATITA.
                        runCatching { printer.cancelOpenReceipt(cfg) }
                    }
                    // Both flags are read only after a successful check, so both cleanups may run
                    // in one connection.
                    if (printer.lastHadOpenNonFiscal) {
                        FiscalLog.add("curățare: închid documentul nefiscal rămas deschis")
                        runCatching { printer.closeOpenNonFiscal(cfg) }
                    }
                    _stareCasa.value = StareCasa.PREGATITA
                    _motivCasa.value = null
                }
            }
        }
    }

    /** Eliberează dispozitivul fiscal, dacă nu rulează o operație fiscală. */
    fun deconecteazaCasa() {
        // The device is never released while a fiscal operation is running.
        if (_fiscal.value is FiscalUiState.Working) return
        FiscalDeviceHolder.release()
        // Only a ready register drops back to INACTIVA; INDISPONIBILA keeps its reason visible.
        if (_stareCasa.value == StareCasa.PREGATITA) _stareCasa.value = StareCasa.INACTIVA
    }

    /** Curăță o operație fiscală rămasă deschisă: anulează bonul și închide documentul nefiscal. */
    fun elibereazaDocumentulDeschis() {
        // A second call is ignored while an earlier operation is still running.
        if (_fiscal.value is FiscalUiState.Working) return
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            val cfg = config.value
            val printer = getPrinter()
            val b = printer.cancelOpenReceipt(cfg)
            val nf = printer.closeOpenNonFiscal(cfg)
            // Success if either step succeeds. When both fail, only the receipt-cancel error is
            // reported and the non-fiscal close error is dropped.
            _fiscal.value = if (b is FiscalResult.Success || nf is FiscalResult.Success)
                FiscalUiState.Printed(null)
            else FiscalUiState.Failed((b as FiscalResult.Failure).error, null)
        }
    }

    /** Raportul X — starea de la ora curentă, fără să închidă ziua fiscală. */
    fun raportX() {
        operatieCasa("Raport X", "Raportul X a fost tipărit.") { cfg ->
            getPrinter().printDailyReport(cfg, false)
        }
    }

    /** Raportul Z — închide ziua fiscală. */
    fun raportZ() {
        operatieCasa(
            "Raport Z", "Raportul Z a fost tipărit. Ziua fiscală e închisă."
        ) { cfg -> getPrinter().printDailyReport(cfg, true) }
    }

    /** Înregistrează prin casa de marcat o introducere sau o scoatere de numerar; suma e în bani. */
    fun miscareNumerar(sumaMinor: Long, intrare: Boolean) {
        // Zero or negative amounts are rejected before any device call.
        if (sumaMinor <= 0L) {
            _operatieCasa.value = OperatieCasaState.Esuata("Scrie o sumă mai mare ca zero.")
            return
        }
        // Converts minor units to a Romanian amount with a decimal comma, for example 12345 to
        // "123,45".
        val suma = String.format(
            Locale("ro", "RO"), "%.2f", sumaMinor / 100.0
        )
        val eticheta = if (intrare) "Introducere numerar" else "Scoatere numerar"
        operatieCasa(
            eticheta,
            if (intrare) "Au fost introduși $suma lei în casă."
            else "Au fost scoși $suma lei din casă."
        ) { cfg -> getPrinter().miscareNumerar(sumaMinor, intrare, cfg) }
    }

    /** Închide bannerul [OperatieCasaState], dacă operația nu mai rulează. */
    fun inchideOperatieCasa() {
        // The banner cannot be dismissed while its operation is still running.
        if (_operatieCasa.value !is OperatieCasaState.Lucreaza) _operatieCasa.value = OperatieCasaState.Idle
    }
}
