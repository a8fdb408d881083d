package ro.evvarel.pos.data.local

import kotlin.math.roundToLong
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.fiscal.VatClass
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

// Conversia rândurilor de catalog → tipurile de domeniu
// ---------------------------------------------------------------------------

/** Bani → lei (Double). */
fun Money.laLei(): Double = minor / 100.0

/**
 * 19.99 * 100 comes out just under 1999 in Double. Rounding yields 1999 bani where truncation
 * would give 1998.
 */
fun Double.laBani(): Money = Money((this * 100).roundToLong())

/**
 * Mapează textul cotei TVA stocat pe produs la o clasă din registrul fiscal,
 * după PosConfig.vatRates (clasă → procent).
 * Null dacă textul e gol sau nu corespunde niciunei cote; un text fără procent
 * se potrivește cu cota fără procent (value == null).
 */
internal fun grupaTva(cota: String?, config: PosConfig): VatClass? {
    val text = cota?.trim().orEmpty()
    if (text.isEmpty()) return null
    // Accepts "19", "19%", "19 %" and a decimal comma: "9,5%" becomes 9.5.
    val procent = text.removeSuffix("%").trim().replace(',', '.').toDoubleOrNull()
    if (procent != null) {
        // Exact Double equality; the first matching class wins. A number with no matching rate
        // returns null and does not fall back to the textual rate.
        return config.vatRates.entries.firstOrNull { it.value == procent }?.key
    }
    // Cotă denumită textual (ex. „SC"): potrivire după cota fără procent.
    return config.vatRates.entries.firstOrNull { it.value == null }?.key
}

/**
 * Grupa pentru vânzare: un text TVA nerecunoscut cade pe VatClass.A.
 */
internal fun grupaTvaPentruVanzare(cota: String?, config: PosConfig): VatClass =
    grupaTva(cota, config) ?: VatClass.A

internal fun CategorieRow.toCategory(): Category = Category(
    id = id.toString(),
    name = nume,
    parentId = if (idParinte == 0L) "" else idParinte.toString(),
    culoare = culoare?.takeIf { it.isNotBlank() },
    pozitie = pozitiePos,
    favorita = favorita,
)

internal fun ProdusRow.toProduct(config: PosConfig): Product = Product(
    id = id.toString(),
    name = nume,
    categoryId = idCategorie.toString(),
    price = valoareCuTva.laBani(),
    null,
    barcode = codBare?.takeIf { it.isNotBlank() },
    vatClass = grupaTvaPentruVanzare(cotaTva, config),
    colorSeed = idCategorie.toInt(),
    code = cod?.takeIf { it.isNotBlank() },
    imagine = poza?.takeIf { it.isNotBlank() },
    linkedId = idProdA.takeIf { it > 0L }?.toString(),
)

/**
 * Căile locale de date pentru produse, categorii, cote TVA și unități.
 */
class LocalCatalog(context: Context) {

    private val dao = PosDatabase.get(context).catalog()
    private val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    /** Data calendaristică de acum (sau de acum + `deAcum` zile). */
    private fun dataZilei(deAcum: Int = 0): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, deAcum)
        // yyyy-MM-dd with the US locale gives ASCII digits, so comparing these strings as text
        // matches date order.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }
    // ---- flow-uri reactive ----
    val categorii = dao.categorii()
    val coteTva = dao.coteTva()
    val unitati = dao.unitati()

    fun produse(): Flow<List<ProdusRow>> = dao.produse()

    fun cauta(text: String): Flow<List<ProdusRow>> =
        if (text.isBlank()) dao.produse() else dao.cauta(text.trim())

    suspend fun produs(id: Long) = dao.produs(id)
    suspend fun categorie(id: Long) = dao.categorie(id)

    suspend fun dupaCodBare(cod: String) = dao.dupaCodBare(cod)

    /**
     * Catalogul pentru vânzare: produsele, fiecare cu culoarea categoriei lui
     * (dacă aceasta are una nevidă).
     */
    fun catalogPentruVanzare(config: PosConfig): Flow<List<Product>> =
        combine(dao.produse(), dao.categorii()) { produse, categorii ->
            val culoriCategorii = categorii.associate { it.id to it.culoare?.takeIf(String::isNotBlank) }
            produse.map { row ->
                row.toProduct(config).copy(culoareCategorie = culoriCategorii[row.idCategorie])
            }
        }

    fun categoriiPentruVanzare(): Flow<List<Category>> =
        dao.categorii().map { rows -> rows.map { it.toCategory() } }

    /** Înregistrează azi câte o vânzare pentru fiecare produs din listă. */
    suspend fun numaraVanzari(idProduse: List<String>) {
        // An empty list returns before the 45-day cleanup runs. An id repeated in the list counts
        // as one more sale each time.
        if (idProduse.isEmpty()) return
        val azi = dataZilei()
        idProduse.forEach { idProdus ->
            if (idProdus.isNotBlank()) dao.numaraVanzare(azi, idProdus)
        }
        // Statisticile mai vechi de 45 de zile se șterg.
        dao.curataStatistici(dataZilei(-ZILE_PASTRATE))
    }

    /** Vânzările pe produs din ultimele 30 de zile. */
    fun vanzariRecente(): Flow<Map<String, Int>> = flow {
        // Inside flow{}, the 30-day cutoff is computed each time the flow is collected, not when
        // vanzariRecente is called.
        emitAll(
            dao.vanzariDeLa(dataZilei(-ZILE_FEREASTRA)).map { linii ->
                linii.associate { it.idProdus to it.vanzari }
            }
        )
    }

    // ---- Produse ----

    /** Salvează produsul (nou → inserare, cu existent → actualizare); întoarce id-ul. */
    suspend fun salveaza(produs: ProdusRow): Long {
        val cuData = produs.copy(lastMod = stamp.format(Date()))
        // Id 0 marks a new row. On update, the id passed in is returned.
        return if (produs.id == 0L) dao.insereaza(cuData) else {
            dao.actualizeaza(cuData)
            produs.id
        }
    }

    suspend fun sterge(produs: ProdusRow) = dao.sterge(produs)

    /**
     * A blank code never counts as a duplicate, and exceptId leaves out the product being edited.
     */
    suspend fun codBareDuplicat(cod: String, exceptId: Long): Boolean =
        cod.isNotBlank() && dao.cateCuCodBare(cod, exceptId) > 0

    // ---- Categorii ----

    /** Salvează categoria (nouă → inserare, existentă → actualizare); întoarce id-ul. */
    suspend fun salveaza(categorie: CategorieRow): Long =
        if (categorie.id == 0L) dao.insereaza(categorie) else {
            dao.actualizeaza(categorie)
            categorie.id
        }

    /** Ștergerea categoriei mută mai întâi produsele în `mutaProduseleIn`. */
    suspend fun stergeCategorie(categorie: CategorieRow, mutaProduseleIn: Long = 0L) {
        // Products are moved before the delete, so none is left pointing at the removed id. The
        // default 0 moves them to the root.
        dao.mutaProduse(categorie.id, mutaProduseleIn)
        dao.sterge(categorie)
    }

    // ---- Cote TVA / unități ----

    /** Salvează o cotă TVA; dacă textul s-a schimbat, redenumește și cota veche. */
    suspend fun salveazaCota(cota: CotaTvaRow, textAnterior: String?): Long {
        val id = if (cota.id != 0L) {
            dao.actualizeaza(cota)
            cota.id
        } else dao.insereaza(cota)
        // The rename runs after the save and gets the old and new text. It is skipped when the old
        // text is null, blank or unchanged.
        if (textAnterior != null && textAnterior.isNotBlank() && textAnterior != cota.tva) {
            dao.redenumesteCota(textAnterior, cota.tva)
        }
        return id
    }

    suspend fun stergeCota(cota: CotaTvaRow) = dao.sterge(cota)

    suspend fun cateProduseCuCota(tva: String) = dao.cateProduseCuCota(tva)

    suspend fun cotaDuplicata(tva: String, exceptId: Long): Boolean =
        tva.isNotBlank() && dao.cateCoteCuTextul(tva, exceptId) > 0

    suspend fun areSubcategorii(id: Long) = dao.cateSubcategorii(id) > 0

    suspend fun cateFavorite(exceptId: Long) = dao.cateFavorite(exceptId)

    suspend fun cateProduseIn(id: Long) = dao.cateProduseInCategorie(id)

    suspend fun esteGol(): Boolean = dao.cateProduse() == 0

    /** Pas de pornire: dacă nu sunt cote, inserează cotele și unitățile implicite. */
    suspend fun pregatesteListele() {
        // Units are seeded only together with the rates, so an empty unit table by itself is not
        // refilled.
        if (dao.cateCote() == 0) {
            dao.insereazaCote(PosDatabase.COTE_IMPLICITE)
            dao.insereazaUnitati(PosDatabase.UNITATI_IMPLICITE)
        }
    }

    // ---- Arbore de categorii ----

    /** Arborele gata construit din toate categoriile. */
    suspend fun arbore(): List<NodCategorie> = construiesteArbore(dao.categoriiAcum())

    /** Arborele, reactiv: se recalculează la orice schimbare de categorie. */
    fun arboreFlow(): Flow<List<NodCategorie>> = dao.categorii().map(::construiesteArbore)

    /** Categoriile posibile ca PĂRINTE pentru `id`: nici ea însăși, nici descendenții ei. */
    suspend fun parintiPosibili(id: Long): List<NodCategorie> {
        val arbore = arbore()
        // Id 0 means the category is not saved yet, so any category may be its parent.
        if (id == 0L) return arbore
        val interzise = mutableSetOf(id)
        // Repeats until a pass adds nothing, since rows appended at level 0 can come after their
        // own descendants. For id 3 with child 5 and grandchild 8, ids 3, 5 and 8 are all
        // excluded.
        var schimbat = true
        while (schimbat) {
            schimbat = false
            arbore.forEach { nod ->
                if (nod.rand.idParinte in interzise && interzise.add(nod.rand.id)) schimbat = true
            }
        }
        return arbore.filter { it.rand.id !in interzise }
    }

    /**
     * Builds a pre-order list in which each parent comes just before its children, with siblings
     * sorted by pozitiePos and then by name. Rows at ADANCIME_MAXIMA are listed, but their
     * children are not reached from here.
     */
    internal fun construiesteArbore(randuri: List<CategorieRow>): List<NodCategorie> {
        val grupateDupaParinte = randuri.groupBy { it.idParinte }
        val noduri = mutableListOf<NodCategorie>()

        fun adauga(parinteId: Long, nivel: Int) {
            grupateDupaParinte[parinteId].orEmpty()
                .sortedWith(compareBy({ it.pozitiePos }, { it.nume }))
                .forEach { rand ->
                    noduri += NodCategorie(rand, nivel)
                    if (nivel < ADANCIME_MAXIMA) adauga(rand.id, nivel + 1)
                }
        }
        adauga(0, 0)

        // Categoriile neatinse pornind de la rădăcină (părinte lipsă, cicluri,
        // prea adânci) se adaugă la nivelul 0.
        val acoperite = noduri.map { it.rand.id }.toSet()
        // Rows with a missing parent, rows in a cycle and rows below the depth limit are appended
        // flat at level 0, so every row appears exactly once.
        randuri.filter { it.id !in acoperite }
            .forEach { noduri += NodCategorie(it, 0) }
        return noduri
    }

    private companion object {
        /** Fereastra, în zile, pentru vânzările recente. */
        const val ZILE_FEREASTRA = 30
        /** Câte zile de statistici de vânzare se păstrează. */
        const val ZILE_PASTRATE = 45

        /** Adâncimea maximă a arborelui de categorii. */
        const val ADANCIME_MAXIMA = 6
    }
}
