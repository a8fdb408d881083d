package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.evvarel.pos.config.CalculPlata
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FacturaPeRola
import ro.evvarel.pos.fiscal.FiscalCustomer
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.fiscal.FiscalReceiptBuilder
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.net.ClientFactura

class PosViewModel(
    application: Application,
    private val repository: PosRepository? = null,
    private val printer: FiscalPrinter = FiscalPrinters.fromActivePrinter(RealFiscalPrinter(application)),
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(PosUiState())

    /** Setarile POS active. */
    val config: StateFlow<PosConfig> = (repository?.config
        ?: flowOf(PosDefaults.MVP_CONFIG))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PosDefaults.MVP_CONFIG)

    /** Numele furnizorului, pus pe factura tiparita. */
    val numeFurnizor: StateFlow<String> = (repository?.numeFurnizor ?: flowOf(""))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    private val _fiscal = MutableStateFlow<FiscalUiState>(FiscalUiState.Idle)
    val fiscal: StateFlow<FiscalUiState> = _fiscal.asStateFlow()

    /** Ultima plata incercata, ca retryPayment sa o poata relua. */
    private var ultimaPlata: Plata? = null
    private var ultimulClient: ClientFactura? = null
    private var ultimulCif: String? = null

    /** Starea casei de marcat, derivata din starea fiscala. */
    val stareCasa: StateFlow<StareCasa> = fiscal.map { state ->
        when (state) {
            is FiscalUiState.Working -> StareCasa.CONECTARE
            is FiscalUiState.Printed -> StareCasa.PREGATITA
            is FiscalUiState.Failed -> StareCasa.INDISPONIBILA
            is FiscalUiState.Idle -> if (config.value.fiscalEnabled) {
                StareCasa.PREGATITA
            } else {
                StareCasa.INACTIVA
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, StareCasa.INACTIVA)

    /**
     * This overload builds a simple payment for the full total, so the amount always matches the
     * cart.
     */
    fun pay(tender: Tender) {
        val currentConfig = config.value
        val currentState = _ui.value
        if (currentState.lines.isEmpty()) return
        val totals = totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis)
        pay(CalculPlata.simpla(currentConfig, totals.total, tender))
    }

    fun pay(plata: Plata, client: ClientFactura? = null, cifBon: String? = null) {
        val currentConfig = config.value
        val currentState = _ui.value
        if (currentState.lines.isEmpty()) return
        // A payment is ignored while the printer is busy, so a double tap cannot print two
        // receipts.
        if (_fiscal.value is FiscalUiState.Working) return

        // The arguments are stored before the fiscal branch so retryPayment can replay exactly the
        // same call.
        ultimaPlata = plata
        ultimulClient = client
        ultimulCif = cifBon

        // With fiscal printing off, the export runs in the background while the cart is cleared at
        // once, because the export works from the snapshot taken above.
        if (!currentConfig.fiscalEnabled) {
            val totals = totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis)
            viewModelScope.launch {
                exportSale(currentState.lines, totals, currentConfig, plata, null, currentState.manualDiscountPercent, client)
            }
            trimiteRestulLaIncasare(currentState, null)
            numaraVanzarile(currentState.lines)
            clearCart()
            elibereazaMasaPlatita()
            return
        }

        // CIF-ul de pe bon are prioritate; altfel, datele clientului de factura (daca are cod fiscal)
        val customer = cifBon?.trim()?.takeIf { it.isNotBlank() }?.let { FiscalCustomer(it) }
            ?: client?.takeIf { it.codFiscal.isNotBlank() }?.let { c ->
                FiscalCustomer(
                    codFiscal = c.codFiscal.trim(),
                    nume = c.nume.trim().takeIf { it.isNotBlank() },
                    adresa = listOf(c.sediu, c.oras, c.judet).map { it.trim() }.filter { it.isNotEmpty() }
                        .joinToString(", ").takeIf { it.isNotBlank() },
                )
            }

        val request = FiscalReceiptBuilder.build(
            currentState.lines, totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis),
            currentConfig, plata, currentState.manualDiscountPercent,
            customer,
        )
        // Working is set before the coroutine starts, so any pay, cancel or test call made while
        // printing returns early.
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            when (val result = printer.printReceipt(request, currentConfig)) {
                is FiscalResult.Success -> {
                    val export = exportSale(
                        currentState.lines,
                        totals(currentState.lines, currentConfig, currentState.manualDiscountPercent, currentState.bacsis),
                        currentConfig, plata, result.receiptNumber, currentState.manualDiscountPercent, client,
                    )
                    // Si factura pe rola, daca e configurata: tiparita ca text nefiscal,
                    // iar o eroare la tiparirea ei nu opreste plata
                    if (client != null && currentConfig.fiscalPrintInvoice) {
                        // An error while printing the roll invoice is swallowed so the sale still
                        // completes and the cart is cleared.
                        runCatching {
                            val factura = FacturaPeRola.compune(
                                export = export,
                                client = client,
                                config = currentConfig,
                                numeFurnizor = numeFurnizor.value,
                            )
                            printer.printNonFiscalText(factura, currentConfig)
                        }
                    }
                    // These steps use the currentState snapshot, taken before clearCart, so they
                    // still see the paid lines.
                    trimiteRestulLaIncasare(currentState, result.receiptNumber)
                    numaraVanzarile(currentState.lines)
                    clearCart()
                    elibereazaMasaPlatita()
                    // Printed is set last so the dialog appears only after the cart and table are
                    // already released.
                    _fiscal.value = FiscalUiState.Printed(result.receiptNumber)
                }
                is FiscalResult.Failure -> {
                    // If the cart is cleared here, a later retryPayment does nothing, because pay
                    // returns on an empty cart.
                    if (!currentConfig.fiscalKeepCartOnFailure) clearCart()
                    _fiscal.value = FiscalUiState.Failed(result.error, plata.tenderPrincipal)
                }
            }
        }
    }

    /**
     * A retry is allowed only after a failure and only once some payment has been recorded.
     */
    fun retryPayment() {
        if (_fiscal.value !is FiscalUiState.Failed) return
        val plata = ultimaPlata ?: return
        pay(plata, ultimulClient, ultimulCif)
    }

    fun cancelOpenFiscalReceipt() {
        if (_fiscal.value is FiscalUiState.Working) return
        // Printed(null) means the operation succeeded but no receipt number was produced.
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            _fiscal.value = when (val result = printer.cancelOpenReceipt(config.value)) {
                is FiscalResult.Success -> FiscalUiState.Printed(null)
                is FiscalResult.Failure -> FiscalUiState.Failed(result.error, null)
            }
        }
    }

    fun testFiscalConnection() {
        if (_fiscal.value is FiscalUiState.Working) return
        _fiscal.value = FiscalUiState.Working
        viewModelScope.launch {
            _fiscal.value = when (val result = printer.checkConnection(config.value)) {
                is FiscalResult.Success -> FiscalUiState.Printed(null)
                is FiscalResult.Failure -> FiscalUiState.Failed(result.error, null)
            }
        }
    }

    fun dismissFiscalDialog() { _fiscal.value = FiscalUiState.Idle }

    /** Starea legaturii cu casa de marcat. */
    enum class StareCasa { INACTIVA, CONECTARE, PREGATITA, INDISPONIBILA }

    companion object {
        /**
         * This single calculation feeds both the receipt and the export, so their totals cannot
         * drift apart.
         */
        fun totals(lines: List<CartLine>, config: PosConfig, discountPercent: Double, bacsis: Double) =
            CartCalculator.calculateTotals(
                lines = lines,
                taxRatePercent = config.taxRate,
                discountPercent = discountPercent,
                pricesIncludeVat = config.pricesIncludeTax,
                tipAmount = bacsis,
                roundTo005 = config.roundTo005,
            )
    }
}
