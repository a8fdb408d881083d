/*
 * Models a room layout as zones of placeable objects and converts it to and from org.json objects.
 * toJson writes each zone with its objects through the private ObiectSala.toJson extension, and
 * dinJson reads them back through obiectDinJson. When dinJson meets a blank id it takes a fresh
 * one from idNou. When the zones array is missing or empty, it falls back to the built-in layout
 * from implicit. The companion keeps one counter that every idNou call advances, so the default
 * layout and any filled-in ids draw from the same sequence.
 */
package ro.evvarel.pos.data.sala

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Planul vizual al sălii: zone cu obiecte plasabile pe o coală virtuală
 * [LATIME] × [INALTIME].
 */
data class PlanSala(val zone: List<ZonaSala>) {

    /**
     * Returns the first zone whose id matches, or null. If two zones share an id, only the earlier
     * one can be found.
     */
    fun zona(id: String): ZonaSala? = zone.find { it.id == id }

    /** Următorul număr de masă (max + 1 peste toate zonele). */
    fun urmatorulNumar(): Int = (zone.flatMap { it.mese }.maxOfOrNull { it.numar } ?: 0) + 1

    /** Numerele de masă definite de două sau mai multe obiecte. */
    fun numereDuplicate(): Set<Int> = zone.flatMap { it.mese }
        .groupBy { it.numar }.filterValues { it.size > 1 }.keys

    /**
     * The version is always written as 1, but dinJson never reads it back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("versiune", 1)
        .put("zone", JSONArray().apply {
            zone.forEach { zona ->
                put(
                    JSONObject()
                        .put("id", zona.id)
                        .put("nume", zona.nume)
                        .put("culoare", zona.culoare)
                        .put("obiecte", JSONArray().apply {
                            zona.obiecte.forEach { put(it.toJson()) }
                        }),
                )
            }
        })

    companion object {
        /** Dimensiunile colii virtuale. */
        const val LATIME = 1200
        const val INALTIME = 760

        /** Pasul grilei de fundal. */
        const val GRILA = 20

        // Seeded from the clock in epoch milliseconds, so each process run starts its ids from a
        // time-based value. Each idNou call uses the current value and then increments it.
        private var contor = System.currentTimeMillis()
        // Base-36 keeps ids short: a counter value of 35 gives "oz", and 36 gives "o10".
        fun idNou(): String = "o" + (contor++).toString(36)

        @Throws(JSONException::class)
        fun dinJson(json: JSONObject): PlanSala {
            // A missing "zone" key, or one that is not an array, yields the default layout rather
            // than an empty plan.
            val array = json.optJSONArray("zone") ?: return implicit()
            // getJSONObject throws JSONException when an element is not an object, so a single bad
            // zone fails the whole parse. Bad objects, by contrast, are only skipped.
            val zone = (0 until array.length()).map { i ->
                val zonaJson = array.getJSONObject(i)
                val obiecte = zonaJson.optJSONArray("obiecte")
                // The colour is kept exactly as read, which is an empty string when absent, with
                // no fallback.
                ZonaSala(
                    id = zonaJson.optString("id").ifBlank { idNou() },
                    nume = zonaJson.optString("nume").ifBlank { "Zonă" },
                    culoare = zonaJson.optString("culoare"),
                    obiecte = buildList {
                        // A zone without an "obiecte" array keeps an empty object list and is
                        // still included.
                        obiecte?.let {
                            for (j in 0 until it.length()) {
                                // Obiectele care nu se pot citi sunt sărite.
                                runCatching { add(obiectDinJson(it.getJSONObject(j))) }
                            }
                        }
                    },
                )
            }
            // The fallback applies only when the array itself has no entries. Zones that have no
            // objects still count as zones.
            return if (zone.isEmpty()) implicit() else PlanSala(zone)
        }

        @Throws(JSONException::class)
        private fun ObiectSala.toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("fel", fel.name)
            .put("x", x)
            .put("y", y)
            .put("w", w)
            .put("h", h)
            .put("rot", rot)
            .put("forma", forma.name)
            .put("numar", numar)
            .put("scaune", scaune)
            .put("text", text)

        // "fel" is the only required field. getString throws when it is missing, and valueOf
        // throws on an unknown name, which makes the caller skip the object. Width and height
        // default to 80 and are raised to at least 4. The double modulo folds any angle into
        // 0..359: -90 becomes (-90 % 360 + 360) % 360 = 270, and 450 becomes 90.
        @Throws(JSONException::class)
        private fun obiectDinJson(o: JSONObject): ObiectSala = ObiectSala(
            id = o.optString("id").ifBlank { idNou() },
            fel = FelObiect.valueOf(o.getString("fel")),
            x = o.optInt("x"),
            y = o.optInt("y"),
            w = o.optInt("w", 80).coerceAtLeast(4),
            h = o.optInt("h", 80).coerceAtLeast(4),
            rot = ((o.optInt("rot") % 360) + 360) % 360,
            forma = runCatching { FormaMasa.valueOf(o.optString("forma")) }
                .getOrDefault(FormaMasa.PATRATA),
            numar = o.optInt("numar"),
            scaune = o.optInt("scaune"),
            text = o.optString("text"),
        )

        // Parameters come as number, shape and seat count, then position and size. This is a
        // different order from ObiectSala's own constructor.
        private fun masaImplicita(numar: Int, forma: FormaMasa, scaune: Int, x: Int, y: Int, w: Int, h: Int) =
            ObiectSala(idNou(), FelObiect.MASA, x, y, w, h, forma = forma, numar = numar, scaune = scaune)

        /** Planul de pornire: sala (mesele 1-8) + terasa (mesele 21-27). */
        fun implicit(): PlanSala {
            // The walls trace the edges of the LATIME by INALTIME sheet and are 12 units thick.
            // The right wall starts at 1188 = 1200 - 12, and the bottom wall at 748 = 760 - 12.
            val sala = ZonaSala(
                id = idNou(),
                nume = "Sala principală",
                obiecte = listOf(
                    // Pereţii clădirii.
                    ObiectSala(idNou(), FelObiect.PERETE, 0, 0, 1200, 12),
                    ObiectSala(idNou(), FelObiect.PERETE, 0, 0, 12, 760),
                    ObiectSala(idNou(), FelObiect.PERETE, 1188, 0, 12, 760),
                    ObiectSala(idNou(), FelObiect.PERETE, 0, 748, 1200, 12),
                    // Bar, pe peretele de sus; uşa de sus duce la bucătărie.
                    ObiectSala(idNou(), FelObiect.SUPRAFATA, 300, 12, 300, 80, text = "Bar"),
                    ObiectSala(idNou(), FelObiect.USA, 100, 6, 80, 40, rot = 180, text = "Bucătărie"),
                    // Uşa spre toalete, pe peretele din stânga.
                    ObiectSala(idNou(), FelObiect.USA, -14, 620, 80, 40, rot = 90, text = "WC"),
                    // Uşa de la intrare, pe peretele de jos.
                    ObiectSala(idNou(), FelObiect.USA, 1020, 714, 80, 40, text = "Intrare"),
                    // Despărţitură interioară.
                    ObiectSala(idNou(), FelObiect.PERETE, 640, 300, 12, 300),
                    // Mesele 1-8.
                    masaImplicita(1, FormaMasa.PATRATA, 4, 360, 180, 80, 80),
                    masaImplicita(2, FormaMasa.PATRATA, 2, 500, 180, 80, 80),
                    masaImplicita(3, FormaMasa.DREPTUNGHI, 6, 720, 160, 180, 80),
                    masaImplicita(4, FormaMasa.DREPTUNGHI, 6, 960, 160, 180, 80),
                    masaImplicita(5, FormaMasa.ROTUNDA, 4, 360, 360, 100, 100),
                    masaImplicita(6, FormaMasa.ROTUNDA, 4, 360, 540, 100, 100),
                    masaImplicita(7, FormaMasa.DREPTUNGHI, 4, 740, 360, 140, 80),
                    masaImplicita(8, FormaMasa.DREPTUNGHI, 4, 740, 520, 140, 80),
                ),
            )
            val terasa = ZonaSala(
                id = idNou(),
                nume = "Terasă",
                obiecte = buildList {
                    // Împrejmuirea terasei: perete sus, cu o poartă spre sală.
                    add(ObiectSala(idNou(), FelObiect.PERETE, 20, 20, 1160, 12))
                    add(ObiectSala(idNou(), FelObiect.USA, 540, 26, 100, 50, rot = 180, text = "Spre sală"))
                    // Rând de mese mici sus (21-24) şi un rând de mese mari jos (25-27).
                    for (i in 0..3) add(masaImplicita(21 + i, FormaMasa.ROTUNDA, 2, 120 + i * 220, 160, 80, 80))
                    // The top row places tables 21-24 at x = 120, 340, 560 and 780. This row
                    // places tables 25-27 at x = 160, 420 and 680.
                    for (i in 0..2) add(masaImplicita(25 + i, FormaMasa.ROTUNDA, 4, 160 + i * 260, 400, 100, 100))
                },
            )
            // Every call generates fresh ids, so two calls return plans that are not equal as data
            // classes.
            return PlanSala(listOf(sala, terasa))
        }
    }
}
