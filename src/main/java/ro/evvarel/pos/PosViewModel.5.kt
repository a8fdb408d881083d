package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.Eveniment
import ro.evvarel.pos.data.TipEveniment
import ro.evvarel.pos.net.OperatorSedona

class PosViewModel(application: Application) : AndroidViewModel(application) {
    private val jurnal = (application as PosApp).jurnal

    private val _ui = MutableStateFlow(PosUiState())

    private val _operatoriSedona = MutableStateFlow<List<OperatorSedona>>(emptyList())

    private val localCatalog = (application as PosApp).localCatalog
    private val config: StateFlow<PosConfig>

    fun removeLine(lineId: Long) {
        // The line, active receipt and child count are read before the update, because the update
        // removes them.
        val linie = _ui.value.lines.firstOrNull { it.id == lineId }
        val bonId = _ui.value.bonActiv
        val copii = _ui.value.lines.count {
            it.parinteId == lineId
        }
        _ui.update { s ->
            cuLinii(s, s.lines.filterNot {
                // Child lines are removed with their parent, so none is left pointing at a removed
                // id.
                it.id == lineId || it.parinteId == lineId
            })
        }
        // An unknown id still runs the update but writes no journal entry.
        if (linie == null) return
        viewModelScope.launch {
            getJurnal().scrie(Eveniment(
                ts = System.currentTimeMillis(), tip = TipEveniment.STERGERE_LINIE,
                descriere = "${linie.product.name} × ${linie.qty.format()}" +
                        (if (copii > 0) " (+$copii asociat)" else ""),
                sumaBani = linie.total, bonId = bonId,
            ))
        }
    }

    /** Numără vânzările produselor principale din bon (fără liniile asociate). */
    private fun numaraVanzarile(linii: List<CartLine>) {
        // Child lines are skipped and each product is counted once per receipt: two lines of one
        // product give one id.
        val ids = linii.filter { it.parinteId == null }.map { it.product.id }.distinct()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            localCatalog.numaraVanzari(ids)
        }
    }

    fun clearCart() {
        val linii = _ui.value.lines
        val bonId = _ui.value.bonActiv
        // Only the cleared lines' ids are dropped from trimisTejghea; other ids stay.
        _ui.update { it.copy(
            lines = emptyList(), discountProcent = 0.0, bacsis = null,
            trimisTejghea = it.trimisTejghea - linii.map { it.id }.toSet(),
        )}
        // An empty cart writes no GOLIRE_BON entry.
        if (linii.isEmpty()) return
        viewModelScope.launch {
            var suma = Money.ZERO
            for (linie in linii) {
                suma += linie.total
            }
            getJurnal().scrie(Eveniment(
                ts = System.currentTimeMillis(), tip = TipEveniment.GOLIRE_BON,
                descriere = "${linii.size} produse", sumaBani = suma, bonId = bonId,
            ))
        }
    }

    fun setDiscountPercent(p: Double) {
        _ui.update { it.copy(discountProcent = p) }
    }

    fun setObservatie(lineId: Long, text: String?) {
        _ui.update { b ->
            b.copy(lines = b.lines.map {
                if (it.id == lineId)
                    // Blank or whitespace-only text is stored as null.
                    it.copy(observatie = text?.trim()?.ifBlank { null }) else it
            })
        }
    }

    fun setBacsis(b: Bacsis?) {
        // A tip with zero percent and zero amount is stored as null.
        _ui.update { it.copy(bacsis = b?.takeIf { x -> x.procent > 0.0 || x.suma > Money.ZERO }) }
    }

    fun stergeDiscounturi() {
        _ui.update { bon -> bon.copy(lines = bon.lines.map { if (it.discountProcent > 0.0) it.copy(discountProcent = 0.0) else it }, discountProcent = 0.0) }
    }

    fun setDiscountLinie(lineId: Long, procent: Double) {
        _ui.update { b -> b.copy(lines = b.lines.map {
            // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
            if (it.id == lineId) it.copy(discountProcent = procent.coerceIn(0.0, 100.0)) else it
        }) }
    }

    fun selectCategory(id: String) {
        _ui.update { it.copy(selectedCategory = id) }
    }
    fun setQuery(q: String) {
        _ui.update { it.copy(query = q) }
    }

    // ── Operator ───────────────────────────────────────────────────────────
    fun login(nume: String, parola: String): Boolean {
        val cfg = config.value
        // An empty MASTER hash lets MASTER in with any password, but only while no local operators
        // exist and, when Sedona operators are used, none are loaded.
        val ok = if (nume == "MASTER" && cfg.masterPasswordHash.isBlank()) {
            // Fără parolă MASTER, intrarea e permisă doar cât nu există alți operatori.
            cfg.operatori.isEmpty() && (!cfg.folosesteOperatoriSedona || _operatoriSedona.value.isEmpty())
        } else if (nume != "MASTER") {
            val op = cfg.operatori.firstOrNull { it.nume == nume }
            if (op != null) {
                // An operator without a password is accepted whatever password is typed; an
                // unknown name always fails.
                if (op.areParola) Parole.verifica(parola, op.parolaHash) else true
            } else false
        } else {
            Parole.verifica(parola, cfg.masterPasswordHash)
        }
        if (ok) {
            _ui.update { it.copy(operator = nume, eroareLogin = null) }
            jurnalizeaza(TipEveniment.AUTENTIFICARE, "$nume a deschis casa")
            trimiteNumeleInCasa(nume)
        }
        return ok
    }
}
