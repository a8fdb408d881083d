package ro.evvarel.pos.net

/**
 * Serie de documente fiscale.
 *
 * @property serie   seria propriu-zisa (ex: "SFD230")
 * @property deLa    primul nr. din plaja seriei
 * @property panaLa  ultimul nr. din plaja seriei
 * @property descriere text lizibil (ex: "Factura SFD230")
 * @property implicita true daca e seria implicita
 */
data class SerieDocument(
    val serie: String,
    val deLa: Int,
    val panaLa: Int,
    val descriere: String,
    val implicita: Boolean,
)
