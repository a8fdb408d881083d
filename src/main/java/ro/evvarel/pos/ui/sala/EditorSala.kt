package ro.evvarel.pos.ui.sala

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt
import ro.evvarel.pos.data.sala.FelObiect
import ro.evvarel.pos.data.sala.FormaMasa
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.data.sala.PlanSala
import ro.evvarel.pos.data.sala.ZonaSala

/**
 * Editorul de hartă al sălii: starea, selecția, alinierile și trăgerile.
 *
 * Coordonatele obiectelor sunt în unități de hartă (0..1200 pe orizontală,
 * 0..760 pe verticală).
 */
class EditorSala(planInitial: PlanSala, private val onSalveaza: (PlanSala) -> Unit) {

    var plan by mutableStateOf(planInitial)
        private set
    /**
     * This is null when the plan has no zones. Most actions then return early.
     */
    var zonaId by mutableStateOf(planInitial.zone.firstOrNull()?.id)
        private set
    var selectie by mutableStateOf(listOf<String>())
        private set
    /** Mod aditiv: atingerile adaugă sau scot obiecte din selecție, în loc s-o înlocuiască. */
    var multi by mutableStateOf(false)
    /** Dreptunghiul curent de selecție (coordonate de hartă), cât timp se trage. */
    var dreptunghi: Rect? by mutableStateOf(null)
        private set
    var confirmaStergereZona by mutableStateOf(false)

    /** Trăgerea în curs pe hartă, dacă există. */
    private var tragere: Tragere? = null

    private sealed interface Tragere {
        data class Mutare(
            val start: Map<String, Pair<Int, Int>>, // id → coordonatele de la începutul trăgerii
            val p0: Offset,                          // punctul atingerii la începutul trăgerii
            val lim: Limite,                         // cât poate glisa GRUPUL, păstrând alinierea
            val pas: Int,                            // pe de cât se grilează mișcarea
            val scoateLaFinal: String?,              // obiect deja ales, scos din selecție dacă nu s-a tras
            var mutat: Boolean = false
        ) : Tragere
        data class Redimensionare(val obiect: ObiectSala, val p0: Offset) : Tragere
        data class Selectie(val p0: Offset, val aditiv: Boolean, val inainte: List<String>) : Tragere
    }

    val zona: ZonaSala? get() = zonaId?.let { plan.zona(it) }
    /**
     * Ids that are not in the current zone are ignored.
     */
    val alese: List<ObiectSala> get() = zona?.obiecte?.filter { it.id in selectie } ?: emptyList()

    private fun salveaza() = onSalveaza(plan)

    private fun inlocuiesteZona(z: ZonaSala) {
        plan = plan.copy(zone = plan.zone.map { if (it.id == z.id) z else it })
    }

    /** Mută / modifică mai multe obiecte odată, ca să se salveze o singură dată. */
    fun modifica(ids: Collection<String>, salvare: Boolean = true, f: (ObiectSala) -> ObiectSala) {
        val z = zona ?: return
        inlocuiesteZona(z.copy(obiecte = z.obiecte.map { if (it.id in ids) f(it) else it }))
        if (salvare) salveaza()
    }

    fun deselecteaza() { selectie = emptyList(); confirmaStergereZona = false }
    /** Alege toate obiectele din zonă. */
    fun alegeTot() { selectie = zona?.obiecte?.map { it.id } ?: emptyList() }

    // ── zone ──────────────────────────────────────────────────────────────

    fun alegeZona(id: String) { zonaId = id; deselecteaza() }

    fun adaugaZona() {
        val n = ZonaSala(PlanSala.idNou(), "Zonă nouă")
        plan = plan.copy(zone = plan.zone + n)
        zonaId = n.id
        deselecteaza()
        salveaza()
    }

    fun redenumesteZona(nume: String) {
        val z = zona ?: return
        inlocuiesteZona(z.copy(nume = nume)); salveaza()
    }

    fun coloreazaZona(hex: String?) {
        val z = zona ?: return
        // A null colour is stored as an empty string.
        inlocuiesteZona(z.copy(culoare = hex ?: "")); salveaza()
    }

    fun stergeZona() {
        // The last zone is never deleted, so first() below always has an element.
        if (plan.zone.size < 2) return
        plan = plan.copy(zone = plan.zone.filter { it.id != zonaId })
        zonaId = plan.zone.first().id
        deselecteaza()
        salveaza()
    }

    // ── obiecte ───────────────────────────────────────────────────────────

    /** Primul loc, căutat din 40 în 40, unde încape un [w]×[h] la cel puțin 20
     *  de orice alt obiect, ca obiectele să nu se suprapună la adăugare. */
    private fun locLiber(w: Int, h: Int): Pair<Int, Int> {
        val z = zona?.obiecte ?: emptyList()
        val pas = 40
        var gy = pas
        while (gy + h < 760) {
            var gx = pas
            while (gx + w < 1200) {
                // An object is blocked if the new rectangle comes within 20 of another object's
                // bounds on both axes.
                val blocat = z.any { o ->
                    val lim = o.limite()
                    gx < lim.right + 20 && gx + w + 20 > lim.left &&
                        gy < lim.bottom + 20 && gy + h + 20 > lim.top
                }
                if (!blocat) return gx to gy
                gx += pas
            }
            gy += pas
        }
        // Dacă nu se mai face loc nicăieri (hartă plină), punem în centru.
        return (1200 - w) / 2 to (760 - h) / 2
    }

    fun adauga(fel: FelObiect, forma: FormaMasa = FormaMasa.PATRATA, text: String = "") {
        val z = zona ?: return
        val (w, h) = sablon(fel, forma)
        val (x, y) = locLiber(w, h)
        val nou = ObiectSala(
            id = PlanSala.idNou(), fel = fel, x = x, y = y, w = w, h = h,
            numar = if (fel == FelObiect.MASA) plan.urmatorulNumar() else 0,
            scaune = if (fel == FelObiect.MASA) implicitScaune(forma) else 0,
            forma = forma,
            text = text.ifBlank { if (fel == FelObiect.TEXT) "Text" else "" }
        )
        inlocuiesteZona(z.copy(obiecte = z.obiecte + nou))
        selectie = listOf(nou.id)
        salveaza()
    }

    private fun implicitScaune(forma: FormaMasa): Int =
        if (forma == FormaMasa.DREPTUNGHI) 6 else 4

    /** Adaugă dintr-o dată un rând de mese egale (numerotare continuă, 60 de
     *  unități între ele). Se revarsă automat pe mai multe rânduri dacă nu mai
     *  e loc pe lățime. */
    fun adaugaRand(cate: Int, scaune: Int, forma: FormaMasa) {
        val z = zona ?: return
        val (w, h) = sablon(FelObiect.MASA, forma)
        val (x0, y0) = locLiber(w, h)
        var x = x0
        var y = y0
        var urm = plan.urmatorulNumar()
        // cate is clamped to 1..30, so zero or a negative count still adds one table. Seats are
        // clamped to 1..20.
        val noi = (1..cate.coerceIn(1, 30)).map {
            // The row wraps when the next table's right edge passes 1180. It restarts at x=40 one
            // row lower (h+60).
            if (x + w > 1180) { y += h + 60; x = 40 }
            ObiectSala(
                id = PlanSala.idNou(), fel = FelObiect.MASA, x = x, y = y.coerceAtMost(760 - h), w = w, h = h,
                forma = forma, numar = urm++, scaune = scaune.coerceIn(1, 20)
            ).also { x += w + 60 }
        }
        inlocuiesteZona(z.copy(obiecte = z.obiecte + noi))
        selectie = noi.map { it.id }
        salveaza()
    }

    fun duplica(lista: List<ObiectSala> = alese) {
        val z = zona ?: return
        var urm = plan.urmatorulNumar()
        val copii = lista.map {
            it.copy(
                id = PlanSala.idNou(), x = it.x + 40, y = it.y + 40,
                numar = if (it.esteMasa) urm++ else it.numar
            )
        }
        inlocuiesteZona(z.copy(obiecte = z.obiecte + copii))
        selectie = copii.map { it.id }
        salveaza()
    }

    fun sterge(lista: List<ObiectSala> = alese) {
        val z = zona ?: return
        val ids = lista.map { it.id }.toSet()
        inlocuiesteZona(z.copy(obiecte = z.obiecte.filterNot { it.id in ids }))
        deselecteaza()
        salveaza()
    }

    /** 90° cu pereții (lungimea ↔ grosimea), celelalte cu rotația. */
    fun rotesteObiect(o: ObiectSala) = modifica(listOf(o.id)) {
        // Walls swap w and h. Other objects get their rotation stepped, modulo 360.
        if (it.fel == FelObiect.PERETE) it.copy(w = it.h, h = it.w)
        else it.copy(rot = (it.rot + 90) % 360)
    }

    /** Schimbă forma mesei și, la nevoie, proporția obiectului. */
    fun schimbaForma(o: ObiectSala, forma: FormaMasa) = modifica(listOf(o.id)) {
        val (w, h) = when {
            // Switching a square table to a rectangle doubles its width, so 80×80 becomes 160×80.
            // Any other shape takes the smaller side, at least 80, so 160×80 becomes 80×80.
            forma == FormaMasa.DREPTUNGHI && it.w == it.h -> it.w * 2 to it.h
            forma != FormaMasa.DREPTUNGHI -> {
                val lat = maxOf(80, minOf(it.w, it.h))
                lat to lat
            }
            else -> it.w to it.h
        }
        it.copy(forma = forma, w = w, h = h)
    }

    fun redimensioneaza(o: ObiectSala, dw: Int, dh: Int) = modifica(listOf(o.id)) {
        val minim = if (it.fel == FelObiect.PERETE) 12 else 20
        var w = (it.w + dw).coerceAtLeast(minim)
        var h = (it.h + dh).coerceAtLeast(minim)
        // Mesele rotunde/pătrate au mereu aceleași laturi (lățime = înălțime);
        // proporția liberă e doar pentru dreptunghi.
        if (it.esteMasa && it.forma != FormaMasa.DREPTUNGHI) {
            // Whichever axis changed drives the other one.
            if (dw != 0) h = w else w = h
        }
        it.copy(w = w, h = h)
    }

    // ── alinieri ──────────────────────────────────────────────────────────

    /** Aliniază obiectele alese: sus/stânga după cel mai mic y/x, mijloc/centru
     *  după primul obiect ales. */
    fun aliniaza(fel: Aliniere) {
        val l = alese
        if (l.size < 2) return
        // alese follows the zone's object order, not the order of selection, so f is the first of
        // the chosen objects in the zone list.
        val f = l.first()
        val y0 = l.minOf { it.y }
        val x0 = l.minOf { it.x }
        // Mijlocul/centrul: poziția primului obiect + jumătatea lui, minus
        // jumătatea celui aliniat.
        val nou = l.map {
            when (fel) {
                Aliniere.SUS -> it.copy(y = y0)
                Aliniere.STANGA -> it.copy(x = x0)
                // For example, f.y=100, f.h=80 and it.h=40 give 100+40-20=120.
                Aliniere.MIJLOC -> it.copy(y = (f.y + f.h / 2f - it.h / 2f).roundToInt())
                Aliniere.CENTRU -> it.copy(x = (f.x + f.w / 2f - it.w / 2f).roundToInt())
            }
        }
        // După aliniere, obiectele se despart pe cealaltă axă ([despartite]), ca
        // să nu stea unul peste altul.
        val vertical = fel == Aliniere.SUS || fel == Aliniere.MIJLOC
        // The order comes from the positions before alignment and is applied to the aligned
        // copies. It decides who gets pushed after whom.
        val ordine = ordoneaza(l, vertical).map { it.id }
        aplica(despartite(nou.sortedBy { ordine.indexOf(it.id) }, vertical, doarCandSeAting = true))
    }

    /** Distribuie uniform pe axă: obiectele sunt ordonate pe axă, apoi se
     *  împrăștie cu goluri egale între ele (cel puțin 20). */
    fun distribuie(orizontal: Boolean) {
        val l = alese
        if (l.size < 3) return // cu 3+ obiecte are sens, cu 2 e doar alinierea
        val ord = ordoneaza(l, orizontal)
        val lims = ord.map { it.limite() }
        val start = if (orizontal) lims.first().left else lims.first().top
        val end = if (orizontal) lims.maxOf { it.right } else lims.maxOf { it.bottom }
        val totalObiecte = lims.sumOf { (if (orizontal) it.width else it.height).toDouble() }.toFloat()
        // The gap can come out negative when objects overlap, and used raises it to at least 20.
        // For example, a span of 500 with 300 of objects and 3 objects gives a gap of 100.
        val gap = ((end - start) - totalObiecte) / (ord.size - 1)
        val used = gap.coerceAtLeast(20f)
        var poz = start
        val nou = ord.map {
            val lim = it.limite()
            // The shift is the difference between poz and the bound's edge, so the bound lands on
            // poz even where it does not start at x.
            val m = if (orizontal) it.copy(x = it.x + (poz - lim.left).roundToInt())
            else it.copy(y = it.y + (poz - lim.top).roundToInt())
            poz += (if (orizontal) lim.width else lim.height) + used
            m
        }
        aplica(nou)
    }

    private fun ordoneaza(lista: List<ObiectSala>, orizontal: Boolean) = if (orizontal)
        lista.sortedWith(compareBy({ it.limite().left }, { it.limite().top }))
    else lista.sortedWith(compareBy({ it.limite().top }, { it.limite().left }))

    /**
     * Împinge obiectele, în ordinea dată, ca niciunul să nu se suprapună pe axă:
     * fiecare începe la capătul precedentului plus 20.
     *
     * Cu [doarCandSeAting], un obiect care stă deja după capătul precedentului
     * rămâne pe loc; altfel obiectele se așază unul după altul.
     */
    private fun despartite(ord: List<ObiectSala>, orizontal: Boolean, doarCandSeAting: Boolean): List<ObiectSala> {
        if (ord.isEmpty()) return ord
        val out = mutableListOf<ObiectSala>()
        var capat = Float.NEGATIVE_INFINITY
        for (o in ord) {
            val lim = o.limite()
            val incepe = if (orizontal) lim.left else lim.top
            // Primul obiect rămâne pe loc.
            if (capat == Float.NEGATIVE_INFINITY || doarCandSeAting && incepe >= capat) capat = incepe
            val delta = (capat - incepe).roundToInt()
            val mutat = if (orizontal) o.copy(x = o.x + delta) else o.copy(y = o.y + delta)
            capat += (if (orizontal) lim.width else lim.height) + 20f
            out += mutat
        }
        return out
    }

    /** Aplică obiectele mutate (poziții în unități de hartă) ținând cont de
     *  marginile hărții, ca grupul să nu iasă din plan după aliniere. */
    private fun aplica(nou: List<ObiectSala>) {
        if (nou.isEmpty()) return
        val lims = nou.map { it.limite() }
        val loX = lims.minOf { it.left }
        val hiX = lims.maxOf { it.right }
        val loY = lims.minOf { it.top }
        val hiY = lims.maxOf { it.bottom }
        val sx = when {
            // If the group sticks out on the right, it shifts left, but never past the left edge.
            // When the group is wider than the map, the left edge wins. For example, loX=-50 and
            // hiX=1300 give max(50, -100)=50.
            hiX > 1200f -> maxOf(-loX, 1200f - hiX)       // ține grupul în plan
            loX < 0 -> -loX
            else -> 0f
        }
        val sy = when {
            hiY > 760f -> maxOf(-loY, 760f - hiY)
            loY < 0 -> -loY
            else -> 0f
        }
        val ox = sx.roundToInt()
        val oy = sy.roundToInt()
        val indexuri = nou.associateBy { it.id }
        modifica(indexuri.keys) { o -> indexuri.getValue(o.id).let { n -> n.copy(x = n.x + ox, y = n.y + oy) } }
    }

    fun scauneLaToate(delta: Int) = modifica(alese.filter { it.esteMasa }.map { it.id }) {
        it.copy(scaune = (it.scaune + delta).coerceIn(1, 20))
    }

    /** Cât poate fi mutat grupul păstrând alinierea, în unități de hartă. */
    private fun limite(lista: List<ObiectSala>): Limite {
        var loX = Int.MIN_VALUE; var hiX = Int.MAX_VALUE
        var loY = Int.MIN_VALUE; var hiY = Int.MAX_VALUE
        for (o in lista) {
            // These are limits on the shift, not on positions. Every object must keep 0 <= x+dx <=
            // 1180 (a door may go down to -w). For objects at x=100 and x=500, the result is
            // loX=-100 and hiX=680.
            val pe = if (o.fel == FelObiect.USA) -o.w else 0 // ușa poate depăși marginea cu lățimea ei
            loX = maxOf(loX, pe - o.x)
            hiX = minOf(hiX, 1180 - o.x)
            loY = maxOf(loY, pe - o.y)
            hiY = minOf(hiY, 740 - o.y)
        }
        return Limite(loX, hiX, loY, hiY)
    }

    private data class Limite(val loX: Int, val hiX: Int, val loY: Int, val hiY: Int)

    // ── mișcare pe hartă ──────────────────────────────────────────────────

    fun apasa(p: Offset) {
        val z = zona ?: return
        val aditiv = multi
        confirmaStergereZona = false
        // Un singur obiect ales pornește redimensionarea dacă atingerea pornește
        // de pe mânerul lui.
        val ales = alese.singleOrNull()?.takeIf { it.peManer(p) }
        if (ales != null) {
            tragere = Tragere.Redimensionare(ales, p)
            return
        }
        val atins = z.obiectLa(p)
        if (atins == null) {
            // Glisarea pe zonă goală = selecție cu dreptunghi; tap simplu = deselect.
            tragere = Tragere.Selectie(p, aditiv, selectie)
            return
        }
        // Ctrl+clic scoate din selecție DOAR la eliberare: dacă se trage, rămân
        // aleși și obiectul deselectat sare cu ceilalți.
        val scoateLaFinal = when {
            // A plain click on an object that is already selected keeps the whole selection, so
            // the group can be dragged.
            !aditiv -> { if (atins.id !in selectie) selectie = listOf(atins.id); null }
            atins.id in selectie -> atins.id
            else -> { selectie = selectie + atins.id; null }
        }
        val moving = alese
        // O ușă trasă singură se mută fin, din 2 în 2; restul pe grila de 20.
        val pas = if (moving.size == 1 && moving[0].fel == FelObiect.USA) 2 else 20
        val start = moving.associate { it.id to (it.x to it.y) }
        /**
         * The limits are computed once, from the starting positions, which matches the start-based
         * deltas in trage.
         */
        tragere = Tragere.Mutare(start, p, limite(moving), pas, scoateLaFinal)
    }

    fun trage(p: Offset) {
        val t = tragere
        if (t is Tragere.Mutare) {
            val de = p - t.p0
            // Un licăit de deget nu mută nimic (și nu salvează degeaba).
            if (!t.mutat && kotlin.math.hypot(de.x, de.y) < 6f) return
            t.mutat = true
            // The delta is snapped, not the position, so objects keep their offset from the grid.
            // With de.x=33 and pas=20, 33/20=1.65 rounds to 2, giving 40.
            val dx = (de.x / t.pas).roundToInt() * t.pas
            val dy = (de.y / t.pas).roundToInt() * t.pas
            // Mișcarea de grup NU se oprește la marginea hărții obiect cu obiect,
            // ci se blochează toată, ca să NU-și strice alinierea.
            val dxF = dx.coerceIn(t.lim.loX, t.lim.hiX)
            val dyF = dy.coerceIn(t.lim.loY, t.lim.hiY)
            // Nothing is saved during the drag. ridica saves once, and only if mutat is set.
            modifica(t.start.keys, salvare = false) {
                // Positions are always rebuilt from the start snapshot plus the total delta. Steps
                // are never added up, so rounding cannot pile up over a long drag.
                t.start.getValue(it.id).let { (x0, y0) -> it.copy(x = x0 + dxF, y = y0 + dyF) }
            }
        } else if (t is Tragere.Redimensionare) {
            val o = t.obiect
            // The pointer delta is turned by -rot, so w and h grow along the object's own axes.
            val de = roteste(p - t.p0, -o.rot) // delta adusă în spațiul nerotit al obiectului
            val min = if (o.fel == FelObiect.PERETE) 12 else 40
            var w = rotunjeste(o.w + de.x).coerceAtLeast(min)
            var h = rotunjeste(o.h + de.y).coerceAtLeast(min)
            if (o.fel == FelObiect.PERETE) { // peretele are o singură direcție de lucru
                // The larger side stays as the wall's length and the other is forced to a
                // thickness of 12.
                if (w > h) h = 12 else w = 12
            }
            if (o.esteMasa && o.forma != FormaMasa.DREPTUNGHI) h = w // masa rotundă/pătrată rămâne egală
            modifica(listOf(o.id), salvare = false) { it.copy(w = w, h = h) }
        } else if (t is Tragere.Selectie) {
            val rect = Rect(minOf(t.p0.x, p.x), minOf(t.p0.y, p.y), maxOf(t.p0.x, p.x), maxOf(t.p0.y, p.y))
            dreptunghi = rect
            val atinse = zona?.obiecte?.filter { it.limite().overlaps(rect) }?.map { it.id } ?: emptyList()
            // The selection is rebuilt from inainte on every move, so shrinking the rectangle
            // drops objects again. distinct keeps no duplicate ids.
            selectie = if (t.aditiv) (t.inainte + atinse).distinct() else atinse
        }
    }

    fun ridica() {
        val t = tragere ?: return
        // The drag is cleared first, so a second ridica does nothing.
        tragere = null
        when (t) {
            is Tragere.Mutare -> {
                // A drag that never moved removes the Ctrl-clicked object here, as promised at
                // press.
                if (t.mutat) salveaza()
                else t.scoateLaFinal?.let { selectie = selectie - it }
            }
            is Tragere.Redimensionare -> salveaza()
            is Tragere.Selectie -> {
                val d = dreptunghi
                // Tap simplu (fără dreptunghi) pe gol deselectează; fără Ctrl.
                if (!t.aditiv && (d == null || d.width < 6f && d.height < 6f)) deselecteaza()
            }
        }
        dreptunghi = null
    }

    /** Mută obiectele alese cu [dx], [dy], oprind tot grupul la marginea hărții. */
    fun deplaseaza(dx: Int, dy: Int) {
        val l = alese
        if (l.isEmpty()) return
        val lim = limite(l)
        // Keys move the whole group, clamped like a drag.
        val cdx = dx.coerceIn(lim.loX, lim.hiX)
        val cdy = dy.coerceIn(lim.loY, lim.hiY)
        modifica(l.map { it.id }) { it.copy(x = it.x + cdx, y = it.y + cdy) }
    }

    private fun rotunjeste(v: Float) = (v / 20).roundToInt() * 20
}
