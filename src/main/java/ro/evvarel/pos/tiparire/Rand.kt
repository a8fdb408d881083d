package ro.evvarel.pos.tiparire

/** Un rând din biletul de imprimat. */
sealed interface Rand {
    /** Text cu stil (bold, mare) și aliniere. */
    data class Text(
        val text: String,
        val bold: Boolean = false,
        val mare: Boolean = false,
        val aliniere: Aliniere = Aliniere.STANGA,
        /** Indentare la început de rând. */
        val indent: Int = 0,
        /** Factor explicit de mărire. 0 = foloseşte [mare] (1×/2×). */
        val scala: Float = 0f,
    ) : Rand {
        /**
         * A positive scala overrides mare; zero or a negative value falls back to 2× when mare is
         * set, else 1×. For example, scala = 1.5 with mare = true gives 1.5.
         */
        val factor: Float get() = if (scala > 0f) scala else if (mare) 2f else 1f
    }

    /** Două coloane pe un rând: text la stânga, text la dreapta. */
    data class Coloane(
        val stanga: String,
        val dreapta: String,
        val bold: Boolean = false,
        val mare: Boolean = false,
        val scala: Float = 0f,
    ) : Rand {
        /**
         * Same precedence as Text.factor, so both row kinds scale alike.
         */
        val factor: Float get() = if (scala > 0f) scala else if (mare) 2f else 1f
    }

    data object Linie : Rand      // separator —————
    data object Spatiu : Rand     // rând liber
    data object Taiere : Rand     // linie de tăiere
    data class Imagine(
        val cale: String,            // calea fișierului imagine
        val latimeProcent: Int = 70, // % din lățimea hârtiei
        val nuante: Boolean = false, // true: tonuri de gri; implicit alb-negru
        val taiere: Taieri = Taieri(),
    ) : Rand
}
