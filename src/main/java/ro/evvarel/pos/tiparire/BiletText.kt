@file:JvmName("BiletKt")

package ro.evvarel.pos.tiparire

/**
 * Runs the block on a new builder and returns the finished ticket.
 */
fun bilet(bloc: BiletBuilder.() -> Unit): Bilet = BiletBuilder().apply(bloc).build()

/** Rupe `text` pe randuri de cel mult `latime` caractere, la ultimul spatiu cand se
 *  poate, altfel taind cuvantul. Randurile de continuare primesc `indent` spatii
 *  (cel mult jumatate din `latime`). */
fun rupe(text: String, latime: Int, indent: Int = 0): List<String> {
    // With no usable width the text is returned whole, as one line.
    if (latime <= 0) return listOf(text)
    val out = mutableListOf<String>()
    for (linie in text.split('\n')) {
        var ramas = linie.trimEnd()
        // Blank or space-only lines stay as empty lines.
        if (ramas.isEmpty()) { out += ""; continue }
        var primul = true
        while (ramas.isNotEmpty()) {
            // Capping the indent at half the width keeps lim at least 1, so each pass consumes
            // text.
            val pref = if (primul) "" else " ".repeat(indent.coerceAtMost(latime / 2))
            val lim = latime - pref.length
            if (ramas.length <= lim) { out += pref + ramas; break }
            // A space exactly at lim counts: rupe("ab cd ef", 5) gives "ab cd", "ef".
            var taie = ramas.lastIndexOf(' ', lim)
            // With no space, or only a leading one, the word is cut at lim.
            if (taie <= 0) taie = lim
            out += pref + ramas.substring(0, taie).trimEnd()
            ramas = ramas.substring(taie).trimStart()
            primul = false
        }
    }
    return out
}

/** Două coloane pe `latime` caractere: stânga rupt automat pe rânduri dacă e lung;
 *  dreapta aliniată la margine, pe ultimul rând al stângii, sau pe un rând separat
 *  dacă stânga ar rămâne cu mai puțin de 4 caractere. */
fun inColoane(stanga: String, dreapta: String, latime: Int): List<String> {
    // One column is kept as a gap: width 32 and "12.50" leave 26 for the left text.
    val binStanga = latime - dreapta.length - 1
    if (binStanga < 4) {
        return rupe(stanga, latime) + dreapta.padStart(latime)
    }
    val rupt = rupe(stanga, binStanga)
    // rupt is never empty, since rupe returns at least one line.
    val ultim = rupt.last().padEnd(latime - dreapta.length) + dreapta
    return rupt.dropLast(1) + ultim
}
