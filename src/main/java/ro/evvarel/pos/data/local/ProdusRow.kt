package ro.evvarel.pos.data.local

/**
 * Rând de produs. Valorile implicite descriu un produs nou, fără date.
 */
data class ProdusRow(
    val id: Long = 0,
    val nume: String = "",
    val valoare: Double = 0.0,
    val valoareCuTva: Double = 0.0,
    val valoare2: Double = 0.0,
    val valoare2CuTva: Double = 0.0,
    val valoare3: Double = 0.0,
    val valoare3CuTva: Double = 0.0,
    val moneda: String? = null,
    val cotaTva: String? = null,
    val um: String? = null,
    val cod: String? = null,
    val codBare: String? = null,
    val idCategorie: Long = 0,
    val tip: Int = 1,
    val pozitiePos: Int = 1000,
    val idFirma: Long = 0,
    val accize: String? = null,
    val kg: Double = 0.0,
    val kgBruta: Double = 0.0,
    val obs1: String? = null,
    val obs2: String? = null,
    val obs3: String? = null,
    val obs4: String? = null,
    val idProdA: Long = 0,
    val idProdA2: Long = 0,
    val lastMod: String? = null,
    val poza: String? = null,
)
