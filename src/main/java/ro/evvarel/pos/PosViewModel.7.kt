package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.OrderChannel
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.data.sala.PlanSala
import ro.evvarel.pos.data.sala.PlanSalaStore
import ro.evvarel.pos.tiparire.BileteComanda
import ro.evvarel.pos.tiparire.Imprimanta
import ro.evvarel.pos.tiparire.LucrareTiparire
import ro.evvarel.pos.tiparire.Rand

class PosViewModel(application: Application) : AndroidViewModel(application) {
    private val planSala = PlanSalaStore(application)

    /** Un singur lucru se tipărește la un moment dat. */
    private val coadaTiparire = Mutex()

    private fun logoNota(): Rand.Imagine? {
        val tp = tiparire.value
        val cale = tp.logoNota ?: return null
        val fisier = File(getApplication<Application>().filesDir, cale)
        // If the logo file is missing, the slip prints without a logo instead of failing.
        if (!fisier.isFile) return null
        return Rand.Imagine(fisier.absolutePath, tp.logoLatime, tp.logoNuante, tp.logoTaiere)
    }

    /** Tipărește lucrarea pe rând cu celelalte; dacă eșuează, o pune în lista tipăririlor
     *  eșuate, împreună cu eroarea primită. */
    private fun lanseazaTiparire(lucrare: LucrareTiparire) {
        viewModelScope.launch {
            // The lock is held for the whole print call, so test slips and regular jobs never
            // print at the same time.
            val eroare = coadaTiparire.withLock {
                tiparitor.tipareste(tiparire.value, lucrare)
            }
            // A failed job replaces any earlier entry with the same id, so the failed list holds
            // at most one entry per job. This runs after the lock is released.
            if (eroare != null) _ui.update { it.copy(tiparireEsuate = it.tiparireEsuate.filter { x -> x.id != lucrare.id } + lucrare.copy(eroare = eroare)) }
        }
    }

    /** Trimite din nou la tipărire o lucrare eșuată, fără eroarea de data trecută. */
    fun retiparesteEsuata(id: String) {
        val lucrare = _ui.value.tiparireEsuate.firstOrNull { it.id == id } ?: return
        // Scoasă din listă înainte de retipărire; dacă eșuează iar, e adăugată la loc.
        _ui.update { it.copy(tiparireEsuate = it.tiparireEsuate.filter { x -> x.id != id }) }
        lanseazaTiparire(lucrare.copy(eroare = null))
    }

    fun renuntaLaTiparire(id: String) = _ui.update { it.copy(tiparireEsuate = it.tiparireEsuate.filter { x -> x.id != id }) }

    /** Închide mesajul despre tipărire. */
    fun inchideMesajTiparire() = _ui.update { it.copy(mesajTiparire = null) }

    fun testImprimanta(imp: Imprimanta) {
        viewModelScope.launch {
            val eroare = coadaTiparire.withLock {
                tiparitor.tipareste(
                    imp,
                    BileteComanda.test(imp, tiparire.value, config.value, numeFurnizor.value,
                        logoNota()),
                )
            }
            // A null error means the print succeeded.
            _ui.update { it.copy(mesajTiparire = eroare ?: "Biletul de probă a plecat spre „${imp.nume}”. Verifică dacă diacriticele arată bine.") }
        }
    }

    /** Salvează planul sălii. */
    fun salveazaPlanulSalii(plan: PlanSala) {
        viewModelScope.launch { planSala.salveaza(plan) }
    }

    /** Selectează comanda mesei atinse; dacă masa nu are încă o comandă, îi creează una goală. */
    fun selecteazaMasa(masa: ObiectSala) {
        _ui.update {
            val eticheta = "Masa ${masa.numar}"
            // Orders are matched by channel and label, not by id, so any dine-in order labelled
            // "Masa N" is reused.
            val deschisa = it.orders.firstOrNull { c -> c.channel == OrderChannel.DINE_IN && c.label == eticheta }
            if (deschisa != null) {
                it.copy(orderId = deschisa.id)
            } else {
                val noua = Order("masa-${masa.numar}", eticheta, masa.scaune, OrderChannel.DINE_IN, OrderState.FREE, 0, "")
                it.copy(orders = it.orders + noua, orderId = noua.id)
            }
        }
    }

    /** Deschide masa: îi încarcă liniile în coș și ține minte liniile de dinainte.
     *  Nu face nimic dacă o masă e deja deschisă. */
    fun deschideMasa(masa: ObiectSala) {
        _ui.update { s ->
            if (s.masaDeschisa != null) return@update s
            val eticheta = "Masa ${masa.numar}"
            val existenta = s.orders.firstOrNull { it.channel == OrderChannel.DINE_IN && it.label == eticheta }
            val comanda = existenta ?: Order(
                "masa-${masa.numar}", eticheta, masa.scaune, OrderChannel.DINE_IN, OrderState.FREE, 0, s.operator.orEmpty())
            val cu = cuLinii(s, comanda.lines)
            cu.copy(
                orders = if (existenta != null) s.orders else s.orders + comanda,
                orderId = comanda.id,
                reducere = 0.0,
                liniaSelectata = null,
                masaDeschisa = comanda.id,
                liniiInainteMasa = s.lines,
            )
        }
    }

    fun inchideMasa() = _ui.update {
        // The order is saved before the table is cleared. This does nothing when no table is open.
        if (it.masaDeschisa == null) it else faraMasa(cuComandaSalvata(it))
    }

}
