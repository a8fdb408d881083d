/*
 * Two diacritic modes, each carrying a display title string.
 */
package ro.evvarel.pos.tiparire

enum class Diacritice(val titlu: String) {
    FARA("Fără diacritice (ă → a)"),
    CP852("Cu diacritice, pagina CP852")
}
