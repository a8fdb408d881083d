package ro.evvarel.pos.xlsx

/** Numărul maxim de favorite. */
const val MAXIM_FAVORITE = 5
