/*
 * Holds the printing setup as an immutable value, decides which department a product is printed
 * in, and converts the whole setup to and from org.json. dinJson reads leniently, taking missing
 * or unknown values from a default instance, and ends by calling curatat, so a loaded config has
 * no department, rule or note printer pointing at an id missing from its own lists. toJson writes
 * enums by name and absent ids as JSON null, which dinJson reads back as null through textSauNull.
 */
package ro.evvarel.pos.tiparire

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product

/**
 * Configurarea imprimării: imprimantele, departamentele, regulile care trimit
 * produsele și categoriile la departamente, plus aspectul biletelor și al notei.
 */
data class ConfigTiparire(
    val imprimante: List<Imprimanta> = emptyList(),
    val departamente: List<Departament> = listOf(
        Departament("bucatarie", "Bucătărie"),
        Departament("bar", "Bar"),
    ),
    /** id categorie → id departament. */
    val categorii: Map<String, String> = emptyMap(),
    /** id produs → id departament (excepțiile punctuale). */
    val produse: Map<String, String> = emptyMap(),
    /** Departamentul de bază, când nici un nivel nu are regulă. */
    val departamentImplicit: String? = "bucatarie",
    /** Imprimanta care tipărește nota. */
    val imprimantaNota: String? = null,
    val notaLaCerere: Boolean = true,
    val marimeProduse: MarimeText = MarimeText.MARE,
    val marimeObservatii: MarimeText = MarimeText.MEDIU,
    val notaMarimeProduse: MarimeText = MarimeText.NORMAL,
    val notaMarimeTotal: MarimeText = MarimeText.FOARTE_MARE,
    val notaMarimeBacsis: MarimeText = MarimeText.MEDIU,
    /** Logo-ul de pe notă (null = fără). */
    val logoNota: String? = null,
    /** Lățimea logo-ului. */
    val logoLatime: Int = 70,
    /** Tipărește logo-ul în nuanțe de gri. */
    val logoNuante: Boolean = false,
    val logoTaiere: Taieri = Taieri(),
) {
    /** Imprimanta după id, sau null. */
    fun imprimanta(id: String?): Imprimanta? =
        id?.let { cautat -> imprimante.firstOrNull { it.id == cautat } }

    /**
     * Department by id, or null when the id is null or no department has it.
     */
    fun departament(id: String?): Departament? =
        id?.let { cautat -> departamente.firstOrNull { it.id == cautat } }

    /**
     * Departamentul unui produs: regula produsului, apoi regula primei categorii
     * din arbore (urcând spre părinți), altfel departamentul implicit.
     */
    fun departamentPentru(produs: Product, dupaId: Map<String, Category>): Departament? {
        // A product rule wins outright: if its value names no department, the result is null and
        // the category rules are not tried.
        produse[produs.id]?.let { return departament(it) }
        // Starts at the product's own category and climbs parent links, so the nearest category
        // with a rule decides.
        var catId: String? = produs.categoryId
        val vazute = HashSet<String>()
        // vazute.add returns false on an id already visited, so a cycle in the parent links (a → b
        // → a) ends the loop instead of spinning forever; a blank or null id also ends it.
        while (!catId.isNullOrBlank() && vazute.add(catId)) {
            // Example: the product is in "supe", whose parent "meniu" maps to "bar". "supe" has no
            // rule, the loop moves to "meniu" and returns the bar department.
            categorii[catId]?.let { return departament(it) }
            // A category missing from dupaId gives a null parent and ends the climb.
            catId = dupaId[catId]?.parentId
        }
        // Reached only when no product or category rule matched; null when the default is unset or
        // unknown.
        return departament(departamentImplicit)
    }

    /** Elimină trimiterile la imprimante și departamente care nu mai există. */
    fun curatat(): ConfigTiparire {
        // Sets of the ids that still exist, used below as the filters for every reference.
        val imprimanteVii = imprimante.map { it.id }.toSet()
        val deparVii = departamente.map { it.id }.toSet()
        // A main or backup printer that is not in the list becomes null. A backup equal to the
        // main printer is dropped even when that printer exists.
        val deps = departamente.map { d ->
            d.copy(
                imprimantaId = d.imprimantaId?.takeIf(imprimanteVii::contains),
                // Rezerva egală cu imprimanta principală se elimină.
                rezervaId = d.rezervaId?.takeIf { it in imprimanteVii && it != d.imprimantaId },
            )
        }
        // Category and product rules whose department is gone are removed entirely, not reset to
        // the default.
        return copy(
            departamente = deps,
            categorii = categorii.filterValues(deparVii::contains),
            produse = produse.filterValues(deparVii::contains),
            departamentImplicit = departamentImplicit?.takeIf(deparVii::contains),
            imprimantaNota = imprimantaNota?.takeIf(imprimanteVii::contains),
        )
    }

    fun toJson(): JSONObject {
        // The version number is written but dinJson does not read it.
        val o = JSONObject().put("versiune", 1)

        val imp = JSONArray()
        for (i in imprimante) {
            imp.put(
                JSONObject()
                    .put("id", i.id)
                    .put("nume", i.nume)
                    .put("legatura", i.legatura.name)
                    .put("adresa", i.adresa)
                    .put("port", i.port)
                    .put("latime", i.latime.name)
                    .put("caImagine", i.caImagine)
                    .put("diacritice", i.diacritice.name)
                    .put("paginaCod", i.paginaCod)
                    .put("taiere", i.taiere)
                    .put("unBiletPeDepartament", i.unBiletPeDepartament)
            )
        }
        o.put("imprimante", imp)

        val deps = JSONArray()
        for (d in departamente) {
            deps.put(
                JSONObject().put("id", d.id).put("nume", d.nume)
                    .put("imprimanta", d.imprimantaId ?: JSONObject.NULL)
                    .put("rezerva", d.rezervaId ?: JSONObject.NULL)
            )
        }
        o.put("departamente", deps)
        // Uses org.json's Map constructor, so each rule becomes a plain string field keyed by
        // category or product id.
        o.put("categorii", JSONObject(categorii))
        o.put("produse", JSONObject(produse))
        // JSONObject.NULL keeps the key present. dinJson uses the key's presence to tell
        // "explicitly no default" from "use the built-in default".
        o.put("departamentImplicit", departamentImplicit ?: JSONObject.NULL)
        o.put("imprimantaNota", imprimantaNota ?: JSONObject.NULL)
        o.put("notaLaCerere", notaLaCerere)
        o.put("marimeProduse", marimeProduse.name)
        o.put("marimeObservatii", marimeObservatii.name)
        o.put("notaMarimeProduse", notaMarimeProduse.name)
        o.put("notaMarimeTotal", notaMarimeTotal.name)
        o.put("notaMarimeBacsis", notaMarimeBacsis.name)
        o.put("logoNota", logoNota ?: JSONObject.NULL)
        o.put("logoLatime", logoLatime)
        o.put("logoNuante", logoNuante)
        o.put(
            "logoTaiere",
            JSONObject()
                .put("stanga", logoTaiere.stanga).put("dreapta", logoTaiere.dreapta)
                .put("sus", logoTaiere.sus).put("jos", logoTaiere.jos),
        )
        return o
    }

    companion object {
        /**
         * Any field that is missing or unreadable falls back to a default instead of failing, and
         * the result is passed through curatat.
         */
        fun dinJson(o: JSONObject): ConfigTiparire {
            // Built only to supply the constructor defaults used as fallbacks below.
            val implicit = ConfigTiparire()

            // Entries that are not objects are skipped. A blank id gets a new random 8-character
            // id, so any department that named the old blank id loses that link in curatat.
            val imp = o.optJSONArray("imprimante")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { it ->
                    Imprimanta(
                        id = it.optString("id").ifBlank { UUID.randomUUID().toString().take(8) },
                        nume = it.optString("nume"),
                        legatura = it.optString("legatura").let { v ->
                            Legatura.values().firstOrNull { l -> l.name == v } ?: Legatura.RETEA
                        },
                        adresa = it.optString("adresa"),
                        port = it.optInt("port", Imprimanta.PORT_IMPLICIT),
                        latime = it.optString("latime").let { v ->
                            LatimeHartie.values().firstOrNull { l -> l.name == v } ?: LatimeHartie.MM80
                        },
                        caImagine = it.optBoolean("caImagine", true),
                        diacritice = it.optString("diacritice").let { v ->
                            Diacritice.values().firstOrNull { d -> d.name == v } ?: Diacritice.FARA
                        },
                        paginaCod = it.optInt("paginaCod", 18),
                        taiere = it.optBoolean("taiere", true),
                        unBiletPeDepartament = it.optBoolean("unBiletPeDepartament", true),
                    )
                }
            } ?: emptyList()

            // A missing "departamente" array gives the built-in kitchen and bar departments, but
            // an empty array gives no departments at all.
            val deps = o.optJSONArray("departamente")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { it ->
                    Departament(
                        id = it.optString("id").ifBlank { UUID.randomUUID().toString().take(8) },
                        nume = it.optString("nume"),
                        imprimantaId = it.textSauNull("imprimanta"),
                        rezervaId = it.textSauNull("rezerva"),
                    )
                }
            } ?: implicit.departamente

            // Reads an id-to-id map, dropping entries whose value is blank or not a string-like
            // value that optString can render.
            fun harta(cheie: String): Map<String, String> =
                o.optJSONObject(cheie)?.let { m ->
                    m.keys().asSequence().associateWith { m.optString(it) }
                        .filterValues { it.isNotBlank() }
                } ?: emptyMap()

            return ConfigTiparire(
                imprimante = imp,
                departamente = deps,
                categorii = harta("categorii"),
                produse = harta("produse"),
                departamentImplicit = if (o.has("departamentImplicit")) {
                    // An explicit null or blank value means no default department, so unmatched
                    // products resolve to null.
                    o.textSauNull("departamentImplicit")
                } else {
                    // The key is absent, so the built-in "bucatarie" default applies.
                    implicit.departamentImplicit
                },
                imprimantaNota = o.textSauNull("imprimantaNota"),
                notaLaCerere = o.optBoolean("notaLaCerere", true),
                marimeProduse = o.optString("marimeProduse").let { v ->
                    MarimeText.values().firstOrNull { it.name == v } ?: implicit.marimeProduse
                },
                marimeObservatii = o.optString("marimeObservatii").let { v ->
                    MarimeText.values().firstOrNull { it.name == v } ?: implicit.marimeObservatii
                },
                notaMarimeProduse = o.optString("notaMarimeProduse").let { v ->
                    MarimeText.values().firstOrNull { it.name == v } ?: implicit.notaMarimeProduse
                },
                notaMarimeTotal = o.optString("notaMarimeTotal").let { v ->
                    MarimeText.values().firstOrNull { it.name == v } ?: implicit.notaMarimeTotal
                },
                notaMarimeBacsis = o.optString("notaMarimeBacsis").let { v ->
                    MarimeText.values().firstOrNull { it.name == v } ?: implicit.notaMarimeBacsis
                },
                logoNota = o.textSauNull("logoNota"),
                logoLatime = o.optInt("logoLatime", implicit.logoLatime).coerceIn(20, 100),
                logoNuante = o.optBoolean("logoNuante", false),
                logoTaiere = o.optJSONObject("logoTaiere")?.let {
                    // Missing crop sides read as 0 through optInt.
                    Taieri(
                        stanga = it.optInt("stanga"), dreapta = it.optInt("dreapta"),
                        sus = it.optInt("sus"), jos = it.optInt("jos"),
                    )
                } ?: Taieri(),
            ).curatat()
        }

        /**
         * isNull is true both for a missing key and for JSONObject.NULL, and blank text is also
         * turned into null, so "", null and absent all mean no value.
         */
        private fun JSONObject.textSauNull(campul: String): String? =
            if (isNull(campul)) null else optString(campul).takeIf { it.isNotBlank() }
    }
}
