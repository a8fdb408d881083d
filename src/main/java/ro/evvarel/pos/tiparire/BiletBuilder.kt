/*
 * Collects rows into a private list in the order they are added. Each adder appends one row,
 * adauga copies in another Bilet's rows, and build snapshots everything into a Bilet. The internal
 * constructor makes the bilet function the usual way to get a builder.
 */
package ro.evvarel.pos.tiparire

class BiletBuilder internal constructor() {
    private val randuri = mutableListOf<Rand>()

    fun text(
        t: String,
        bold: Boolean = false,
        mare: Boolean = false,
        aliniere: Aliniere = Aliniere.STANGA,
        indent: Int = 0,
        scala: Float = 0f
    ) { randuri += Rand.Text(t, bold, mare, aliniere, indent, scala) }

    fun coloane(stanga: String, dreapta: String, bold: Boolean = false, mare: Boolean = false, scala: Float = 0f) {
        randuri += Rand.Coloane(stanga, dreapta, bold, mare, scala)
    }

    fun linie() { randuri += Rand.Linie }
    fun spatiu() { randuri += Rand.Spatiu }
    fun taie() { randuri += Rand.Taiere }

    /** Adauga o imagine, daca exista; `null` este ignorat. */
    fun imagine(imagine: Rand.Imagine?) { imagine?.let { randuri += it } }

    /** Adauga toate randurile altui [Bilet], in ordinea lor. */
    fun adauga(alt: Bilet) { randuri += alt.randuri }

    /**
     * toList copies the list, so later calls on this builder never change a Bilet already built.
     */
    fun build() = Bilet(randuri.toList())
}
