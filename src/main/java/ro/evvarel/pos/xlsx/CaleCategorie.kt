package ro.evvarel.pos.xlsx

/** O categorie așa cum apare în fișier: calea ei, numele, calea părintelui și atributele. */
data class CaleCategorie(
    val cale: String,
    val nume: String,
    val caleParinte: String,
    val departament: Int,
    val bonFiscal: Int,
    val culoare: String? = null,
    val pozitie: Int = 1000,
    val favorita: Boolean = false,
)
