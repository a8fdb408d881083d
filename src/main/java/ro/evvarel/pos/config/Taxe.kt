/*
 * Stores a Taxa as pipe-separated text, reads it back, and labels payment tenders.
 */
package ro.evvarel.pos.config

import ro.evvarel.pos.data.Tender

// Codificare text a unei taxe: "activa|MOD|valoare".
fun encodeTaxa(t: Taxa) = "${t.activa}|${t.mod.name}|${t.valoare}"

fun decodeTaxa(text: String, implicita: Taxa = Taxa()): Taxa {
    val p = text.split("|")
    // Fewer than three fields returns the default whole; otherwise each unparsable field falls
    // back to the default's value.
    if (p.size < 3) return implicita
    return Taxa(
        activa = p[0].toBooleanStrictOrNull() ?: implicita.activa,
        mod = runCatching { ModTaxa.valueOf(p[1]) }.getOrNull() ?: implicita.mod,
        valoare = p[2].toDoubleOrNull() ?: implicita.valoare,
    )
}

fun etichetaTender(tender: Tender) = when (tender) {
    Tender.CASH -> "Numerar"
    Tender.CARD -> "Card"
    Tender.VOUCHER -> "Tichete"
    Tender.MOBILE -> "Mobil"
}
