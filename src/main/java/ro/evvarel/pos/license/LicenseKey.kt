package ro.evvarel.pos.license

/**
 * Formatele cheii de licență: prefix (4 caractere pentru DEMO, altfel 3),
 * urmat de 12 caractere grupate câte 4, separate prin cratime.
 */
object LicenseKey {

    private const val PREFIX_DEMO = "DEMO"

    /**
     * Forma canonică a cheii, sau șir gol dacă brutul nu e o cheie completă.
     */
    fun normalizeaza(brut: String): String {
        // Case and separators are ignored, so "abc-1234 5678 90ab" becomes "ABC123456789 0AB"
        // without the space, 15 characters in all.
        val curat = brut.uppercase().filter(Char::isLetterOrDigit)
        // Any text starting with DEMO takes the 4-character prefix, so it needs 16 characters in
        // total.
        val lunPrefix = if (curat.startsWith(PREFIX_DEMO)) 4 else 3
        // A wrong length yields "" instead of an error; eCompleta relies on this.
        if (curat.length != lunPrefix + 12) return ""
        return buildString {
            append(curat.substring(0, lunPrefix)).append('-')
            append(curat.substring(lunPrefix).chunked(4).joinToString("-"))
        }
    }

    /**
     * Formatare în timpul tastării: pune cratime pe măsura scrierii. Până când
     * prefixul nu e complet, cheia rămâne fără cratime.
     */
    fun formateazaPartial(brut: String): String {
        val curat = brut.uppercase().filter(Char::isLetterOrDigit)
        val lunPrefix = if (curat.startsWith(PREFIX_DEMO)) 4 else 3
        // Characters past the full length are dropped. A last group may be short: "ABC12345" gives
        // "ABC-1234-5".
        val trunchiat = curat.take(lunPrefix + 12)
        // While typing "DEM" the prefix is still 3; it becomes 4 once the O is typed.
        if (trunchiat.length <= lunPrefix) return trunchiat
        return trunchiat.substring(0, lunPrefix) + "-" +
            trunchiat.substring(lunPrefix).chunked(4).joinToString("-")
    }

    fun eDemo(cheie: String): Boolean =
        cheie.uppercase().filter(Char::isLetterOrDigit).startsWith(PREFIX_DEMO)

    fun eCompleta(text: String): Boolean = normalizeaza(text).isNotEmpty()
}
