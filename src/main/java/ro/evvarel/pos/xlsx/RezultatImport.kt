package ro.evvarel.pos.xlsx

/** Rezultatul aplicării unui plan. */
data class RezultatImport(
    val adaugate: Int,
    val actualizate: Int,
    val sterse: Int,
    val categoriiCreate: Int,
    val erori: List<EroareImport>,
)
