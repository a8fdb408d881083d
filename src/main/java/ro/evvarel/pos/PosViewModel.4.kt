package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.evvarel.pos.config.MotorDiscount
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosConfigStore
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Jurnal
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.fiscal.FiscalDeviceHolder
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.tiparire.ConfigTiparire

/**
 * ViewModel-ul POS: catalogul, categoriile, coșul și bonurile în așteptare.
 */
class PosViewModel(
    application: Application,
    private val store: PosConfigStore,
    val tiparire: StateFlow<ConfigTiparire>,
    val jurnal: Jurnal,
) : AndroidViewModel(application) {
    private fun getPrinter(): FiscalPrinter = FiscalDeviceHolder.get(getApplication(), config.value)

    /**
     * Eagerly keeps config.value current with no collectors. It holds PosConfig() until the store
     * first emits.
     */
    val config: StateFlow<PosConfig> =
        store.config.stateIn(viewModelScope, SharingStarted.Eagerly, PosConfig())

    private val _ui = MutableStateFlow(PosUiState())

    val ui: StateFlow<PosUiState> = _ui.asStateFlow()

    /**
     * Taken once at construction, from the device the holder returns for the config value at that
     * moment. config must stay declared above this line or it is not yet initialized here.
     */
    val fiscal: StateFlow<FiscalUiState> = FiscalDeviceHolder.get(application, config.value).state

    val net: StateFlow<NetUiState> = NoeticLoop.state

    /**
     * Ids only increase and are shared by all bons, so lines moved between bons never collide.
     * update may rerun its lambda, so numbers can be skipped.
     */
    private var nextLineId = 1L

    private fun applyCatalog(products: List<Product>, nomenclator: List<Category> = emptyList()) {
        // Categoriile care au cel puțin un produs direct în catalog.
        val cuProduse = products.map { it.categoryId }
            .filter { it.isNotBlank() && it != "all" && it != "0" }
            .toSet()
        val categorii = if (nomenclator.isEmpty()) {
            buildList {
                add(Category("all", "Toate"))
                // Without a nomenclator, ids double as names, sorted by id.
                for (id in cuProduse.sorted()) add(Category(id, id))
            }
        } else {
            val copii = nomenclator.groupBy { it.parentId }
            val vizibile = LinkedHashSet<String>()

            // O categorie e vizibilă dacă are produse ea însăși sau unul dintre descendenți.
            fun areProduse(category: Category): Boolean {
                // Only positive results are cached, so categories without products are walked
                // again on each visit.
                if (category.id in vizibile) return true
                val are = category.id in cuProduse ||
                    (copii[category.id] ?: emptyList()).any { areProduse(it) }
                if (are) vizibile.add(category.id)
                return are
            }

            for (category in nomenclator) areProduse(category)
            // Favoritele se afișează chiar și fără produse.
            vizibile.addAll(nomenclator.filter { it.favorita }.map { it.id })
            buildList {
                add(Category("all", "Toate"))
                addAll(
                    nomenclator.filter { it.id in vizibile }
                        .sortedWith(compareBy<Category>({ it.pozitie }, { it.name }))
                )
            }
        }
        _ui.update { it.copy(catalog = products, categories = categorii) }
        // refreshHint reads _ui.value, so it must run after the catalog is stored.
        refreshHint()
    }

    private fun refreshHint() {
        val cfg = config.value
        val stare = _ui.value
        _ui.update {
            it.copy(
                hint = when {
                    // The first failing check, in this order, decides the hint.
                    !cfg.api.configured -> "Nicio legătură cu serverul.\nSetări → Server de gestiune"
                    !cfg.api.paired -> "Serverul e configurat, dar tableta nu e împerecheată.\nSetări → Împerechează"
                    stare.catalog.isEmpty() -> "Catalogul e gol. Adu produsele din Setări."
                    else -> "Niciun produs pentru filtrul curent."
                }
            )
        }
    }

    fun updateConfig(transform: (PosConfig) -> PosConfig) {
        viewModelScope.launch {
            store.save(transform(config.value))
        }
    }

    /** Înlocuiește liniile coșului și reaplică discount-urile active. */
    private fun PosUiState.cuLinii(noi: List<CartLine>): PosUiState =
        copy(
            lines = MotorDiscount.aplica(noi, config.value.discounturiActive) { id ->
                subarbore(id) ?: emptySet()
            }
        )

    fun addProduct(product: Product, cantitate: Qty = Qty.ONE) {
        _ui.update { stare ->
            val lipsa = stocInsuficient(stare, product, cantitate)
            // Insufficient stock leaves the cart untouched and only sets lastError.
            if (lipsa != null) {
                stare.copy(lastError = lipsa)
            } else {
                // idLinie is the line the product landed on, existing or new. The linked product
                // goes under it with the same quantity.
                var (linii, idLinie) = adauga(stare.lines, product, cantitate, null)
                // Produsul legat intră ca linie copil a celei adăugate.
                val legat = product.linkedId?.let { id -> stare.catalog.firstOrNull { it.id == id } }
                if (legat != null) {
                    linii = adauga(linii, legat, cantitate, idLinie).first
                }
                stare.cuLinii(linii)
            }
        }
    }

    /** Adaugă cantitatea pe linia existentă a produsului (fără notă, același părinte) sau creează una nouă. */
    private fun adauga(
        lines: List<CartLine>,
        product: Product,
        cantitate: Qty,
        parinteId: Long?,
    ): Pair<List<CartLine>, Long> {
        // Lines with a note are never merged, and a product merges only with a line under the same
        // parent.
        val existenta = lines.firstOrNull {
            it.product.id == product.id && it.note == null && it.parinteId == parinteId
        }
        if (existenta != null) {
            return lines.map { if (it.id == existenta.id) it.copy(qty = it.qty + cantitate) else it } to existenta.id
        }
        val id = nextLineId++
        return (lines + CartLine(id, product, cantitate, parinteId = parinteId)) to id
    }

    fun changeQty(lineId: Long, delta: Int) {
        _ui.update { stare ->
            val linie = stare.lines.firstOrNull { it.id == lineId } ?: return@update stare
            // Pasul: bucăți întregi sau fracțiune, după cantitatea curentă.
            val pas = if (linie.qty.eIntreaga) Qty.ofBucati(delta) else Qty(delta * 10L)
            val noua = linie.qty + pas
            // Reaching zero removes the line together with its direct children.
            if (noua.eZero) {
                stare.cuLinii(stare.lines.filter { it.id != lineId && it.parinteId != lineId })
            } else {
                stare.cuLinii(stare.lines.map {
                    // Children are set to the parent's new quantity, not shifted by the delta.
                    if (it.id == lineId || it.parinteId == lineId) it.copy(qty = noua) else it
                })
            }
        }
    }

    /** Bonul curent trece în așteptare, iar bonul ales devine activ. */
    fun selectBon(numar: Int) {
        _ui.update { stare ->
            if (numar == stare.bonActiv) {
                stare
            } else {
                // Held lines pass through cuLinii so discounts are recomputed, while the current
                // lines are stored as they are. Adding before removing works because numar differs
                // from bonActiv. An unknown number opens an empty bon.
                stare.cuLinii(stare.bonuriInAsteptare[numar] ?: emptyList()).copy(
                    bonActiv = numar,
                    bonuriInAsteptare = stare.bonuriInAsteptare + (stare.bonActiv to stare.lines) - numar,
                )
            }
        }
    }
}
