package ro.evvarel.pos.config

/** Preferința de temă a utilizatorului: urmează sistemul sau e forțată. */
enum class ThemeMode(val title: String) {
    /**
     * SYSTEM follows the system theme. LIGHT and DARK force one.
     */
    SYSTEM("Sistem"),
    LIGHT("Deschisă"),
    DARK("Închisă"),
}
