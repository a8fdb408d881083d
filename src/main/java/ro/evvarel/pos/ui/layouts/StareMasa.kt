package ro.evvarel.pos.ui.layouts

/** Starea unei mese. */
private enum class StareMasa { LIBERA, OCUPATA, DE_PLATA }
