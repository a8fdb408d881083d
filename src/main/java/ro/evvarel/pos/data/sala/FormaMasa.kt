/*
 * Table shapes, each carrying a display title; ObiectSala defaults to PATRATA.
 */
package ro.evvarel.pos.data.sala

enum class FormaMasa(val titlu: String) {
    PATRATA("Pătrată"), DREPTUNGHI("Dreptunghi"), ROTUNDA("Rotundă")
}
