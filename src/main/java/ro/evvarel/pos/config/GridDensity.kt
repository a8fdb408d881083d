package ro.evvarel.pos.config

/**
 * Numărul de coloane din grila de produse a ecranului POS.
 * AUTO (0 coloane) lasă alegerea automată; altfel fix de la 3 la 6.
 */
enum class GridDensity(val title: String, val columns: Int) {
    /**
     * Zero is a marker for automatic layout, not a real column count.
     */
    AUTO("Automat", 0),
    THREE("3 coloane", 3),
    FOUR("4 coloane", 4),
    FIVE("5 coloane", 5),
    SIX("6 coloane", 6),
    ;
}
