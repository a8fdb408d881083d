package ro.evvarel.pos.license

import org.json.JSONObject

/** Câmpuri criptografice înlocuite cu „…” în reprezentarea corpului. */
private val CAMPURI_ASCUNSE = setOf("semnatura", "cheiePublica")

/**
 * Only top-level keys are checked, and masked fields keep their name, so the output still shows
 * that the field was sent.
 */
internal fun cenzureaza(corp: JSONObject): String {
    val iesire = JSONObject()
    for (chei in corp.keys()) {
        iesire.put(chei, if (chei in CAMPURI_ASCUNSE) "\u2026" else corp.get(chei))
    }
    return iesire.toString()
}

/**
 * Prima linie nevidă dintr-un corp HTML, fără tag-uri, tăiată la 200 de caractere.
 */
internal fun primaLinie(text: String): String? =
    text.replace(Regex("<[^>]*>"), " ")
        .lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        ?.take(200)
