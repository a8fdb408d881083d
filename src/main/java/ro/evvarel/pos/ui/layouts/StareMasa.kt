package ro.evvarel.pos.ui.layouts

/** Starea unei mese. */
internal enum class StareMasa { LIBERA, OCUPATA, DE_PLATA }
