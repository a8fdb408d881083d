package ro.evvarel.pos.data.local

/**
 * Rând de categorie împreună cu nivelul său de imbricare.
 */
data class NodCategorie(val rand: CategorieRow, val nivel: Int)
