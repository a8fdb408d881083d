package ro.evvarel.pos

/** Ecranele aplicației între care se navighează. */
enum class Screen { POS, SETTINGS, PRODUSE, CATEGORII, COTE_TVA }
