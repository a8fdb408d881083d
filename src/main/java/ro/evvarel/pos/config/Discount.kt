/*
 * Helpers for discount rules: day labels, minute-to-clock formatting, and a round trip of
 * RegulaDiscount lists to and from a JSON array. Encoding writes every field of every rule.
 * Decoding rebuilds the rules and fills in defaults where fields are missing or unreadable, so
 * text written by encodeDiscounturi decodes to equal rules.
 */
package ro.evvarel.pos.config

import org.json.JSONArray
import org.json.JSONObject
import ro.evvarel.pos.core.Qty

/** Eticheta unei zile (1=Lu … 7=Du). */
fun numeZi(zi: Int): String = when (zi) {
    // Days run 1 = Monday to 7 = Sunday; any value outside 1..6, such as 0 or 8, falls to the else
    // branch and is labelled "Du".
    1 -> "Lu"; 2 -> "Ma"; 3 -> "Mi"; 4 -> "Jo"
    5 -> "Vi"; 6 -> "Sâ"; else -> "Du"
}

/** Ora din minute: 570 → "09:30". */
fun formatOra(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

/** Serializare regulile de discount ca JSON. */
fun encodeDiscounturi(reguli: List<RegulaDiscount>): String = JSONArray().apply {
    // Each rule becomes one JSON object, and the objects keep the list's order.
    reguli.forEach { r ->
        put(
            JSONObject().apply {
                put("id", r.id)
                put("nume", r.nume)
                put("activa", r.activa)
                // Days are sorted so the same set always gives the same text, whatever the set's
                // iteration order.
                put("zile", JSONArray().apply { r.zile.sorted().forEach { put(it) } })
                put("oraStart", r.oraStart)
                put("oraStop", r.oraStop)
                // Enums are stored by constant name. Renaming a constant makes older text fall
                // back to the decode defaults.
                put("tip", r.tip.name)
                put("valoare", r.valoare)
                put("aplicare", r.aplicare.name)
                put("categorieId", r.categorieId)
                put("produse", JSONArray().apply { r.produseIds.forEach { put(it) } })
                // The minimum quantity is stored as its raw miimi count, a long, and is read back
                // with Qty(long).
                put("cantitateMinima", r.cantitateMinima.miimi)
                put("n", r.n)
            },
        )
    }
}.toString()

/** Inversul lui [encodeDiscounturi] — ignoră câmpurile lipsă (default); listă goală la JSON invalid. */
fun decodeDiscounturi(text: String): List<RegulaDiscount> = runCatching {
    // Any parse failure, such as text that is not an array, an element that is not an object or a
    // day that is not an int, aborts the whole decode and returns an empty list. It never returns
    // a partial list.
    val arr = JSONArray(text)
    buildList {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val zile = buildSet {
                // A missing "zile" array leaves the set empty; repeated days collapse into one.
                val za = o.optJSONArray("zile") ?: return@buildSet
                for (j in 0 until za.length()) add(za.getInt(j))
            }
            val produse = buildSet {
                val pa = o.optJSONArray("produse") ?: return@buildSet
                for (j in 0 until pa.length()) add(pa.getString(j))
            }
            // Defaults on missing fields: id is position + 1, so the first rule gets 1; activa is
            // true; an unknown tip becomes PROCENT and an unknown aplicare becomes BON; n is at
            // least 2, so a stored 1 is read as 2.
            add(
                RegulaDiscount(
                    id = o.optLong("id", i + 1L),
                    nume = o.optString("nume"),
                    activa = o.optBoolean("activa", true),
                    zile = zile,
                    oraStart = o.optInt("oraStart"),
                    oraStop = o.optInt("oraStop"),
                    tip = runCatching { TipDiscount.valueOf(o.optString("tip")) }
                        .getOrDefault(TipDiscount.PROCENT),
                    valoare = o.optDouble("valoare", 0.0),
                    aplicare = runCatching { AplicareDiscount.valueOf(o.optString("aplicare")) }
                        .getOrDefault(AplicareDiscount.BON),
                    categorieId = o.optString("categorieId"),
                    produseIds = produse,
                    cantitateMinima = Qty(o.optLong("cantitateMinima")),
                    n = o.optInt("n", 2).coerceAtLeast(2),
                ),
            )
        }
    }
}.getOrDefault(emptyList())
