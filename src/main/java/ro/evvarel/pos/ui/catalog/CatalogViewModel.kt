package ro.evvarel.pos.ui.catalog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.CotaTvaRow
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.local.NodCategorie
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.data.local.UnitateRow

class CatalogViewModel(app: Application) : AndroidViewModel(app) {

    private val catalog = LocalCatalog(app)

    private val _cautare = MutableStateFlow("")
    val cautare: StateFlow<String> = _cautare.asStateFlow()

    // Produsul aflat în formular: null = nimic, row cu id 0= nou, altfel edititare.
    private val _produsEditat = MutableStateFlow<ProdusRow?>(null)
    val produsEditat: StateFlow<ProdusRow?> = _produsEditat.asStateFlow()

    // Categoria aflata in formular: null = nimic, row cu id 0 = noua, altfel editare.
    private val _categorieEditata = MutableStateFlow<CategorieRow?>(null)
    val categorieEditata: StateFlow<CategorieRow?> = _categorieEditata.asStateFlow()

    /** Context informativ incarcat la deschiderea formularului de categorie:
     *  parintii posibili, daca are subcategorii, cate produse contine
     *  si cate alte categorii sunt favorite. */
    data class ContextCategorie(
        val parinti: List<NodCategorie> = emptyList(),
        val areSubcategorii: Boolean = false,
        val produseInauntru: Int = 0,
        val alteFavorite: Int = 0
    )
    private val _contextCategorie = MutableStateFlow(ContextCategorie())
    val contextCategorie: StateFlow<ContextCategorie> = _contextCategorie.asStateFlow()

    /** TRUE cand produsul din formular are un cod de bare folosit deja de
     *  alt produs; in acest caz salvarea e blocata. */
    private val _codBareDuplicat = MutableStateFlow(false)
    val codBareDuplicat: StateFlow<Boolean> = _codBareDuplicat.asStateFlow()

    // Filtru de categorie pentru lista de produse. null = toate produsele.
    private val _categorieFiltru = MutableStateFlow<Long?>(null)
    val categorieFiltru: StateFlow<Long?> = _categorieFiltru.asStateFlow()

    fun filtreazaCategoria(id: Long?) { _categorieFiltru.value = id }

    // Lista filtrata dupa cautare; daca _categorieFiltru e setat, pastrezi
    // doar produsele din categoria respectiva.
    @OptIn(ExperimentalCoroutinesApi::class)
    val produse: StateFlow<List<ProdusRow>> =
        combine(_cautare.flatMapLatest { catalog.cauta(it) }, _categorieFiltru) { lista, cat ->
            if (cat == null) lista else lista.filter { it.idCategorie == cat }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Categoriile ca arbore (radacini cu subcategorii) + harta id->nume + cate
    // produse are fiecare.
    val arboreCategorii: StateFlow<List<NodCategorie>> = catalog.arboreFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val numeCategorii: StateFlow<Map<Long, String>> = catalog.categorii
        .map { it.associate { c -> c.id to c.nume } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Numar de produse pe categorie.
     *  Reactiv: combine(produse, categorii) → re-compute cand se schimba oricare. */
    val produsePeCategorie: StateFlow<Map<Long, Int>> =
        combine(catalog.produse(), catalog.categorii) { lista, _ ->
            lista.groupingBy { it.idCategorie }.eachCount()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val cote: StateFlow<List<CotaTvaRow>> = catalog.coteTva
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val unitati: StateFlow<List<UnitateRow>> = catalog.unitati
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Pregateste listele de baza ale catalogului.
        viewModelScope.launch { catalog.pregatesteListele() }
    }

    /** Context informativ pentru formularul de cota:
     *  cate produse folosesc cota curenta si statusul de duplicat. */
    data class ContextCota(
        val produseCareOFolosesc: Int = 0,
        val duplicat: Boolean = false
    )

    private val _cotaEditata = MutableStateFlow<CotaTvaRow?>(null)
    val cotaEditata: StateFlow<CotaTvaRow?> = _cotaEditata.asStateFlow()

    private val _contextCota = MutableStateFlow(ContextCota())
    val contextCota: StateFlow<ContextCota> = _contextCota.asStateFlow()

    /** Statistica: produse pe cota TVA (cotele goale nu se numara).
     *  Reactiv via fluxul de produse. */
    val produsePeCota: StateFlow<Map<String, Int>> =
        catalog.produse()
            .map { lista ->
                lista.mapNotNull { it.cotaTva?.takeIf { c -> c.isNotBlank() } }
                    .groupingBy { it }
                    .eachCount()
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // ── Cauta ──────────────────────────────────────────────────────────────
    fun cauta(text: String) { _cautare.value = text }

    // ── Produse: CRUD ──────────────────────────────────────────────────────
    fun produsNou() { _codBareDuplicat.value = false; _produsEditat.value = ProdusRow() }
    /**
     * A flag left over from an earlier product is cleared before the new one is shown.
     */
    fun editeaza(produs: ProdusRow) { _codBareDuplicat.value = false; _produsEditat.value = produs }
    fun inchideProdusul() { _produsEditat.value = null; _codBareDuplicat.value = false }

    fun salveaza(produs: ProdusRow) {
        viewModelScope.launch {
            // Codul de bare duplicat blocheaza salvarea.
            if (catalog.codBareDuplicat(produs.codBare.orEmpty(), produs.id)) {
                // The form stays open with the flag set. Only produsNou, editeaza or
                // inchideProdusul clear it.
                _codBareDuplicat.value = true; return@launch
            }
            // The form closes only after the save returns, so a failed save leaves it open.
            catalog.salveaza(produs); inchideProdusul()
        }
    }

    fun sterge(produs: ProdusRow) {
        viewModelScope.launch {
            catalog.sterge(produs); inchideProdusul()
        }
    }

    // ── Cota TVA: CRUD cu verificare de duplicat ───────────────────────────
    fun cotaNoua() { _contextCota.value = ContextCota(); _cotaEditata.value = CotaTvaRow() }

    fun editeaza(cota: CotaTvaRow) {
        viewModelScope.launch {
            val nr = catalog.cateProduseCuCota(cota.tva)
            // The context is set before the row, so the form never shows this rate with the
            // previous context.
            _contextCota.value = ContextCota(produseCareOFolosesc = nr)
            _cotaEditata.value = cota
        }
    }

    fun inchideCota() { _cotaEditata.value = null; _contextCota.value = ContextCota() }

    // O cota duplicata blocheaza salvarea; altfel se salveaza impreuna cu codul vechi.
    fun salveaza(cota: CotaTvaRow) {
        viewModelScope.launch {
            // The rate's own id is excluded from the duplicate check. Only the duplicat field is
            // changed, so the product count loaded when the form opened is kept.
            if (catalog.cotaDuplicata(cota.tva, cota.id)) {
                _contextCota.update { it.copy(duplicat = true) }
                return@launch
            }
            // The old code comes from the cached list of rates. It is null for a new rate, and
            // also when no row in that list has this id.
            val vechi = cote.value.firstOrNull { it.id == cota.id }
            val codVechi = vechi?.tva // null daca e nou
            catalog.salveazaCota(cota, codVechi); inchideCota()
        }
    }

    fun sterge(cota: CotaTvaRow) {
        viewModelScope.launch {
            catalog.stergeCota(cota); inchideCota()
        }
    }

    // ── Categorie: CRUD ────────────────────────────────────────────────────
    fun categorieNoua() {
        viewModelScope.launch {
            // Categoria noua nu are id (0); se incarca parintii posibili si
            // cate categorii sunt deja favorite.
            val parinti = catalog.parintiPosibili(0)
            // Id 0 stands for a category not yet saved, so no existing category is excluded from
            // the count.
            val alteFav = catalog.cateFavorite(0)
            _contextCategorie.value = ContextCategorie(parinti, false, 0, alteFav)
            _categorieEditata.value = CategorieRow()
        }
    }

    fun editeaza(categorie: CategorieRow) {
        viewModelScope.launch {
            val parinti  = catalog.parintiPosibili(categorie.id)
            val areSubcategorii = catalog.areSubcategorii(categorie.id)
            val produseAfectate  = catalog.cateProduseIn(categorie.id)
            val alteFav  = catalog.cateFavorite(categorie.id)
            // All four values are loaded before the row is published, so the form opens with its
            // context complete.
            _contextCategorie.value = ContextCategorie(
                parinti, areSubcategorii, produseAfectate, alteFav
            )
            _categorieEditata.value = categorie
        }
    }

    /**
     * The category context is not reset here. Every opening of the form replaces it.
     */
    fun inchideCategoria() { _categorieEditata.value = null }

    fun salveaza(categorie: CategorieRow) {
        viewModelScope.launch {
            // Maxim 5 favorite: peste limita, categoria se salveaza fara favorita
            val row = if (categorie.favorita) {
                val cateAltele = catalog.cateFavorite(categorie.id)
                // cateFavorite excludes this category, so 5 other favorites means it would be the
                // sixth; it is then saved silently with favorita = false. With 4 others it stays a
                // favorite.
                if (cateAltele >= 5) categorie.copy(favorita = false) else categorie
            } else categorie
            catalog.salveaza(row)
            inchideCategoria()
        }
    }

    /** Sterge categoria si inchide formularul. */
    fun sterge(categorie: CategorieRow) {
        viewModelScope.launch {
            catalog.stergeCategorie(categorie)
            inchideCategoria()
        }
    }
}
