package ro.evvarel.pos.xlsx

import kotlin.Pair
import ro.evvarel.pos.data.local.ProdusRow

/**
 * Planul de import, calculat din fișier: categoriile și produsele noi,
 * produsele modificate, cele neatinse, cele lipsă din fișier și erorile.
 */
data class PlanImport(
    val categoriiNoi: List<CaleCategorie>,
    val produseNoi: List<ProdusRow>,
    /** perechi de produse modificate. */
    val produseModificate: List<Pair<ProdusRow, ProdusRow>>,
    val produseNeatinse: Int,

    /** produse din catalog care LIPSESC din fișier. */
    val produseLipsaDinFisier: List<ProdusRow>,
    val erori: List<EroareImport>,
) {
    /**
     * Ignores missing products and errors, so a plan holding only those still reports false.
     */
    val areCeva: Boolean
        get() = categoriiNoi.isNotEmpty() || produseNoi.isNotEmpty() || produseModificate.isNotEmpty()
}
