package ro.evvarel.pos.fiscal

/**
 * The VAT classes a fiscal printer's PLU can be registered under.
 *
 * [letter] is the single-letter class code (A, B, …). [label] is the
 * operator-facing name.
 */
enum class VatClass(val letter: String, val label: String) {
    A("A", "Grupa A"),
    B("B", "Grupa B"),
    C("C", "Grupa C"),
    D("D", "Grupa D"),
    E("E", "Grupa E"),
    /**
     * OTHER's letter is "F", not its constant name.
     */
    OTHER("F", "Alte taxe")
}
