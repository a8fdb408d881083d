package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.tiparire.BileteComanda
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.LinieDeTrimis
import ro.evvarel.pos.tiparire.LucrareTiparire

class PosViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val tiparire: StateFlow<ConfigTiparire>
    private val config: StateFlow<PosConfig>
    private val numeFurnizor: StateFlow<String>
    private val _ui = MutableStateFlow(PosUiState())

    /**
     * Tipărește nota de plată la cerere (dacă „Nota la cerere" e activă și are imprimantă) și trece
     * comanda mesei deschise la „de plătit", eliberând masa.
     */
    fun cereNota() {
        // Printing uses this snapshot, but the state change below re-checks the current state, so
        // the bill can be printed and the table still stay open if it was closed or emptied in
        // between.
        val pornitApoi = _ui.value

        if (pornitApoi.masaDeschisa != null && pornitApoi.lines.isNotEmpty()) {
            val config = tiparire.value
            if (config.notaLaCerere && config.imprimantaNota != null) {
                // The order may not be found. The label then falls back to "Notă", and the waiter
                // to the operator.
                val walkin = pornitApoi.orders.firstOrNull { it.id == pornitApoi.masaDeschisa }
                tiparesteNota(
                    eticheta = walkin?.label ?: "Notă",
                    ospatar = walkin?.staff?.takeIf { it.isNotBlank() } ?: pornitApoi.operator.orEmpty(),
                    linii = pornitApoi.lines,
                    discountProcent = pornitApoi.manualDiscountPercent,
                    bacsis = pornitApoi.bacsis,
                )
            }

        }

        // The bill is printed before the table is released, because faraMasa clears the table and
        // its on-screen lines.
        _ui.update { ui ->
            if (ui.masaDeschisa == null || ui.lines.isEmpty()) ui
            // Comanda trece „de plătit", iar masa se eliberează.
            else ui.cuComandaSalvata(OrderState.TO_PAY).faraMasa()
        }
    }

    /** Tipărește nota de plată: a bonului liber sau a comenzii deschise ori selectate. */
    fun tiparesteNotaComenzii() {
        val pornitApoi = _ui.value

        val masa = pornitApoi.masaDeschisa

        // On the orders board, having no open table does not mean a free receipt. The selected
        // order is printed instead.
        if (masa == null && config.value.layout != PosLayout.ORDERS_BOARD) {
            if (pornitApoi.lines.isEmpty()) return
            tiparesteNota("Bon ${pornitApoi.bonActiv}", pornitApoi.operator.orEmpty(), pornitApoi.lines, pornitApoi.manualDiscountPercent, pornitApoi.bacsis)
            return
        }

        // The open table takes priority over the selected order. If neither matches an order,
        // nothing is printed.
        val comanda = (masa ?: pornitApoi.selectedOrderId)
            ?.let { id -> pornitApoi.orders.firstOrNull { it.id == id } } ?: return
        // Cu masa deschisă, liniile sunt cele de pe ecran; altfel, ale comenzii salvate.
        val linii = if (pornitApoi.masaDeschisa != null) pornitApoi.lines else comanda.lines
        if (linii.isEmpty()) return
        tiparesteNota(
            eticheta = comanda.label,
            ospatar = comanda.staff.ifBlank { pornitApoi.operator.orEmpty() },
            linii = linii,
            discountProcent = if (pornitApoi.masaDeschisa != null) pornitApoi.manualDiscountPercent else 0.0,
            // Reducerea și bacșișul se iau doar pentru masa deschisă.
            bacsis = if (pornitApoi.masaDeschisa != null) pornitApoi.bacsis else null,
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
        val config = tiparire.value
        // If no printer resolves, only the UI message is set and nothing is printed.
        val imprimanta = config.imprimanta(config.imprimantaNota)

        if (imprimanta == null) {
            // Fără imprimantă pentru note: doar mesajul în UI.
            _ui.update { it.copy(
                mesajEroare = "Nu e aleasă imprimanta pentru nota de plată. Alege-o în Setări → Imprimante.",
            ) }
            return
        }

        // `this.config` is needed because the local `config` shadows it with the printing config.
        val cfg = this.config.value
        // Totals are computed from the given lines and discount, so a saved order's bill has no
        // discount or tip.
        val bilet = BileteComanda.nota(
            magazin = numeFurnizor.value,
            eticheta = eticheta,
            ospatar = ospatar,
            linii = linii,
            totaluri = totals(linii, cfg, discountProcent, bacsis = bacsis),
            valuta = cfg.currency,
            procenteBacsis = if (cfg.bacsisActiv) cfg.bacsisProcente else null,
            textBacsis = cfg.bacsisText,
            logo = logoNota(),
            config = tiparire.value,
        )
        lanseazaTiparire(LucrareTiparire(
            eticheta = "Notă de plată · $eticheta",
            bon = bilet,
            imprimantaId = imprimanta.id,
        ))
    }

    /**
     * „Trimite comanda": tipărește bonurile pentru bucătărie cu produsele netrimise și le marchează
     * ca trimise. Fără masă deschisă (și în afara panoului de comenzi) se trimite bonul curent.
     */
    fun trimiteComanda() {
        val pornitApoi = _ui.value

        if (pornitApoi.masaDeschisa == null && config.value.layout != PosLayout.ORDERS_BOARD) {
            if (pornitApoi.lines.isEmpty()) return

            val lucrari = bileteNetrimise(
                linii = pornitApoi.lines,
                trimis = pornitApoi.trimisTejghea,
                eticheta = "Bon ${pornitApoi.bonActiv}",
                persoane = 0,
                ospatar = pornitApoi.operator.orEmpty(),
            )
            if (lucrari.isEmpty()) {
                // Totul de pe bon a plecat deja.
                _ui.update { it.copy(
                    mesajEroare = "Nu e nimic nou de trimis: produsele de pe bon au plecat deja.",
                ) }
                return
            }
            // Cantitățile de pe bon se marchează ca trimise.
            _ui.update { st ->
                st.copy(
                    trimisTejghea = st.trimisTejghea + pornitApoi.lines.associate { it.id to it.qty },
                )
            }
            // Printing starts only after the sent quantities are recorded.
            lucrari.forEach(::lanseazaTiparire)
            return
        }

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
        // Only the difference since the last send is printed. For example, qty 5 with 2 sent gives
        // 3. Lines with nothing new are dropped.
        val doarNoi = linii
            .map { linie ->
                val deja = trimis[linie.id] ?: Qty.ZERO
                LinieDeTrimis(linie = linie, cantitate = linie.qty - deja)
            }
            .filter { !it.cantitate.eZero }
        if (doarNoi.isEmpty()) return emptyList()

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
        val masa = s.masaDeschisa?.let { id -> s.orders.firstOrNull { it.id == id } }
        // An open table uses its own sent map. The counter receipt uses trimisTejghea.
        val trimis = masa?.trimis ?: s.trimisTejghea
        // The label priority is table label, then fiscal receipt number, then active receipt.
        val eticheta = masa?.label ?: nrBon?.let { "Bon fiscal nr. $it" } ?: "Bon ${s.bonActiv}"

        bileteNetrimise(s.lines, trimis, eticheta, masa?.seats ?: 0, masa?.staff?.takeIf { it.isNotBlank() } ?: s.operator.orEmpty())
            .forEach(::lanseazaTiparire)
    }

    fun trimiteLaBucatarie() {
        val pornitApoi = _ui.value
        val idComanda = pornitApoi.masaDeschisa ?: pornitApoi.selectedOrderId
        val comanda = pornitApoi.orders.firstOrNull { it.id == idComanda }
        // Jobs must be built before marcheazaTrimis. After marking, sent equals quantity and
        // nothing would remain to print.
        val lucrari = if (comanda == null) emptyList() else {
            val linii = if (pornitApoi.masaDeschisa != null) pornitApoi.lines else comanda.lines
            bileteNetrimise(linii, comanda.trimis, comanda.label, comanda.seats, comanda.staff.ifBlank { pornitApoi.operator.orEmpty() })
        }
        // Marking runs even when there is nothing new to print.
        marcheazaTrimis()
        lucrari.forEach(::lanseazaTiparire)
    }

    /** Marchează comanda deschisă sau selectată ca trimisă la bucătărie, cu toate cantitățile ei. */
    private fun marcheazaTrimis() {
        _ui.update { st ->
            val idComanda = st.masaDeschisa ?: st.selectedOrderId ?: return@update st
            // Masa deschisă se salvează întâi în comanda ei.
            val salvat = if (st.masaDeschisa != null) st.cuComandaSalvata() else st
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
        // With no open table, the state is returned unchanged.
        val masa = masaDeschisa ?: return this
        val acum = System.currentTimeMillis()
        return copy(orders = orders.map { order ->
            if (order.id != masa) order
            else {
                val gol = lines.isEmpty()
                // An empty cart always frees the order, even when a state is passed.
                val stareNoua = if (gol) OrderState.FREE
                else stare ?: if (order.state == OrderState.FREE) OrderState.OPEN else order.state
                // Se păstrează doar cantitățile trimise pentru liniile rămase în coș.
                val trimis = if (gol) emptyMap()
                else order.trimis.filterKeys { id -> lines.any { it.id == id } }
                // The opening time is set only on the first save, when both timestamps are zero.
                // Freeing the table resets it to 0.
                val deschisLa = if (gol) 0L
                else if (order.deschisLa == 0L && order.openedMinutesAgo == 0) acum
                else order.deschisLa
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
        // A blank code returns false without being recorded.
        val cod = code.trim().ifBlank { return false }
        val produs = _ui.value.catalog.firstOrNull { it.barcode == cod }

        // The code is recorded even when no product matches it.
        _ui.update { it.copy(barcodeScanat = cod) }

        produs?.let { addProduct(it, cantitate) }
        return produs != null
    }

}
