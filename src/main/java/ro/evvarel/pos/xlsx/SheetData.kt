package ro.evvarel.pos.xlsx

/**
 * O foaie din workbook — rândurile brute ca text. Citirea pe ANTET
 * (normalizat — fără diacritice, fără spaţii): "Preţ", "PRET", "pret"
 * sunt aceeaşi coloană.
 */
data class SheetData(
    val name: String,
    val header: List<String>,
    val rows: List<List<String>>,
) {
    /**
     * When two headers normalize to the same key, associate keeps the last, so the rightmost
     * column wins.
     */
    private val indici = header.withIndex().associate { normalizeaza(it.value) to it.index }

    /** Valoarea unei coloane (după nume, normalizat), fără spaţii; "" dacă lipseşte. */
    fun get(rand: List<String>, coloana: String): String =
        indici[normalizeaza(coloana)]?.let { rand.getOrNull(it)?.trim() }.orEmpty()

    fun are(coloana: String): Boolean = indici.containsKey(normalizeaza(coloana))

    companion object {
        // Example: "Preţ unitar" becomes "pretunitar". Other accented letters pass the filter
        // unchanged.
        fun normalizeaza(s: String): String =
            s.lowercase()
                .replace('ă', 'a')
                .replace('â', 'a')
                .replace('î', 'i')
                .replace('ș', 's')
                .replace('ş', 's') // ş (cedilă)
                .replace('ț', 't')
                .replace('ţ', 't') // ţ (cedilă)
                .filter { it.isLetterOrDigit() }
    }
}
