package ro.evvarel.pos.ui.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ro.evvarel.pos.data.local.ProdusRow

/**
 * Stadiul editorului de produs, izolat de compoziție. Câmpurile text țin și
 * calculatorul TVA: „cu TVA" și „fără TVA" se recalculează unul din celălalt
 * pe baza cotei curente.
 */
class ProductFormState(initial: ProdusRow) {
    var nume by mutableStateOf(initial.nume)
    var categorie by mutableStateOf(initial.idCategorie)
    var cota by mutableStateOf(initial.cotaTva ?: "")
    /**
     * A null or blank unit falls back to "buc".
     */
    var um by mutableStateOf((initial.um ?: "").ifBlank { "buc" })
    var cod by mutableStateOf(initial.cod ?: "")
    var codBare by mutableStateOf(initial.codBare ?: "")
    var pozitie by mutableStateOf(initial.pozitiePos.toString())
    var produsAsociat by mutableStateOf(initial.idProdA)
    var poza by mutableStateOf(initial.poza ?: "")

    // Calcul TVA par:
    var cuTva by mutableStateOf(initial.valoareCuTva.formatEditabil())
        /**
         * The setter is private so both prices change together, only through dinCuTva, dinFaraTva
         * or schimbaCota.
         */
        private set
    var faraTva by mutableStateOf(initial.valoare.formatEditabil())
        private set

    val procent: Double? get() = procentDinCota(cota)

    /** Am putea salva? Numele, un preț parsabil și cota sunt obligatorii. */
    val poateSalva: Boolean
        get() = nume.isNotBlank() && cuTva.laDouble() != null && cota.isNotBlank()

    /** Cineva tastează în „cu TVA" → recalculează „fără TVA" din cota curentă. */
    fun dinCuTva(text: String) {
        cuTva = doarNumar(text)
        val cu = cuTva.laDouble()
        // An unparsable gross price clears the net field instead of leaving a stale value.
        faraTva = if (cu == null) "" else faraTva(cu, procent).formatEditabil()
    }

    /** Cineva tastează în „fără TVA" → recalculează „cu TVA". */
    fun dinFaraTva(text: String) {
        faraTva = doarNumar(text)
        val fara = faraTva.laDouble()
        cuTva = if (fara == null) "" else cuTva(fara, procent).formatEditabil()
    }

    /** Cota s-a schimbat → recalculăm „fără TVA" din „cu TVA" cu noua cotă. */
    fun schimbaCota(noua: String) {
        cota = noua
        val cu = cuTva.laDouble()
        // The gross price stays fixed when the rate changes; only the net price is recomputed.
        faraTva = if (cu == null) "" else faraTva(cu, procentDinCota(noua)).formatEditabil()
    }

    /** Produsul final pe baza formei (păstrează câmpurile pe care forma nu le editează). */
    fun toRow(initial: ProdusRow): ProdusRow {
        // An unparsable gross price becomes 0.0 here, though poateSalva is false in that case.
        val cu = cuTva.laDouble() ?: 0.0
        // An unparsable position becomes 1000 and a blank photo is stored as null.
        return initial.copy(
            nume = nume.trim(),
            // `valoare` (fără TVA) — din câmpul editat; derivat doar dacă nu se poate citi:
            valoare = faraTva.laDouble() ?: faraTva(cu, procent),
            valoareCuTva = cu,
            cotaTva = cota,
            um = um.trim(),
            cod = cod.trim(),
            codBare = codBare.trim(),
            idCategorie = categorie,
            pozitiePos = pozitie.toIntOrNull() ?: 1000,
            idProdA = produsAsociat,
            poza = poza.ifBlank { null },
        )
    }

    /**
     * Only digits, dots and commas are kept, so letters and signs never reach the parser.
     */
    private fun doarNumar(text: String) = text.filter { it.isDigit() || it == '.' || it == ',' }
}
