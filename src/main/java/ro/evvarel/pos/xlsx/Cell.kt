/*
 * Holds one cell value for writing, either a Double or a String; integers widen to Double and null
 * text becomes empty.
 */
package ro.evvarel.pos.xlsx

/** O celulă scrisă: fie număr, fie text. */
sealed interface Cell {
    data class Number(val value: Double) : Cell
    data class Text(val value: String) : Cell
    companion object {
        fun of(n: Double): Cell = Number(n)
        fun of(n: Int): Cell = Number(n.toDouble())
        fun of(n: Long): Cell = Number(n.toDouble())
        fun of(s: String?): Cell = Text(s.orEmpty())
    }
}
