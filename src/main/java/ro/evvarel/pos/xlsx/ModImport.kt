package ro.evvarel.pos.xlsx

/**
 * Modul în care se importă nomenclatorul.
 */
enum class ModImport {
    ACTUALIZEAZA,

    INLOCUIESTE,
}
