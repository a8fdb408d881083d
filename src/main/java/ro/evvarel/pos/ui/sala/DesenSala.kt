/*
 * Draws a floor-plan zone and finds what lies under a touch point. The zone holds tables, doors,
 * walls, surfaces, stairs and text notes, each placed in plan units and rotated about its own
 * centre in 90-degree steps. Geometry helpers move points between plan coordinates and each
 * object's unrotated local frame. Those local rectangles drive hit-testing, bounding boxes, door
 * label anchors and the resize handle. Theme colours are built once, then overridden per zone when
 * it has a floor colour. deseneazaZona applies pan and zoom, draws the grid, draws objects in
 * ordine() order, then door labels and the selection band.
 */
package ro.evvarel.pos.ui.sala

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.sala.FelObiect
import ro.evvarel.pos.data.sala.FormaMasa
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.data.sala.ZonaSala
import ro.evvarel.pos.ui.common.culoareDinHex
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

// Culori de podea disponibile pentru zone (hex).
val CULORI_PODEA = listOf(
    "#F1E8DA",
    "#E4D6C1",
    "#EAE9E4",
    "#D9D4CB",
    "#DDE9DC",
    "#DCE6EE",
    "#F3E8E3",
    "#2F3532",
)

/** Punct din plan -> coordonate locale ale obiectului (rotire multiplu de 90 grade). */
fun ObiectSala.laLocal(p: Offset): Offset {
    // Works in the reverse direction to laPlan. For example, an object at x=100, y=100, w=80, h=40
    // with rot=90 has its centre at (140,120). The point (140,150) gives d=(0,30), and r=270 turns
    // this into (30,0), so the local point is (70,20).
    val cx = x + w / 2f
    val cy = y + h / 2f
    // rotatie inversa (cu -rot grade) fata de centru
    val dx = p.x - cx
    val dy = p.y - cy
    // Int.mod with a positive divisor is never negative, so -90 becomes 270. A rot that is not a
    // multiple of 90 falls to the else branch and is treated as unrotated.
    val r = (-rot).mod(360)
    val nx: Float
    val ny: Float
    when (r) {
        90 -> { nx = -dy; ny = dx }
        180 -> { nx = -dx; ny = -dy }
        270 -> { nx = dy; ny = -dx }
        else -> { nx = dx; ny = dy }
    }
    return Offset(nx + w / 2f, ny + h / 2f)
}

/**
 * This is the pivot for every rotation here, and it matches the pivot used by obiect after it
 * translates to (x,y).
 */
fun ObiectSala.centru() = Offset(x + w / 2f, y + h / 2f)

/**
 * Normalises any grade, negative ones too, into 0..359. With y pointing down, 90 sends (1,0) to
 * (0,1), which turns the same way as a positive DrawScope rotate.
 */
fun roteste(v: Offset, grade: Int): Offset = when (((grade % 360) + 360) % 360) {
    90 -> Offset(-v.y, v.x)
    180 -> Offset(-v.x, -v.y)
    270 -> Offset(v.y, -v.x)
    else -> v
}

/** Coordonate locale -> coordonate plan. */
private fun ObiectSala.laPlan(local: Offset): Offset =
    centru() + roteste(local - Offset(w / 2f, h / 2f), rot)

/**
 * Dreptunghiul ocupat in coordonate locale:
 *  - masa: +18 px pe fiecare latura;
 *  - usa: zona arcului de deschidere (90% din latime) plus 8 px sub prag;
 *  - perete: cel putin 24 px pe fiecare axa;
 *  - restul: dreptunghiul propriu-zis.
 */
fun ObiectSala.suprafataLocala(): Rect = when (fel) {
    // The 18-unit margin around a table covers the side chair bands, which run from -17 to -7 and
    // from w+7 to w+17. Touches on chairs therefore still select the table.
    FelObiect.MASA -> Rect(-18f, -18f, w + 18f, h + 18f)
    // Covers the swing arc, whose radius 0.9·w rises from the threshold at y=h, plus 8 units below
    // it. With w=80 and h=40 the rectangle runs from y=-32 to y=48.
    FelObiect.USA -> Rect(0f, h - w * 0.9f, w.toFloat(), h + 8f)
    // Pads only the axes thinner than 24, split evenly on both sides. A 240x12 wall gets y from -6
    // to 18 and keeps x from 0 to 240.
    FelObiect.PERETE -> Rect(
        if (w < 24) -(24 - w) / 2f else 0f,
        if (h < 24) -(24 - h) / 2f else 0f,
        if (w < 24) w + (24 - w) / 2f else w.toFloat(),
        if (h < 24) h + (24 - h) / 2f else h.toFloat(),
    )
    else -> Rect(0f, 0f, w.toFloat(), h.toFloat())
}

/** Dreptunghiul ocupat dupa rotire, in coordonatele planului (AABB). */
fun ObiectSala.limite(): Rect {
    val s = suprafataLocala()
    // Rotations are multiples of 90, so the four transformed corners give an exact axis-aligned
    // box.
    val puncte = listOf(s.topLeft, s.topRight, s.bottomLeft, s.bottomRight).map { laPlan(it) }
    return Rect(
        puncte.minOf { it.x }, puncte.minOf { it.y },
        puncte.maxOf { it.x }, puncte.maxOf { it.y },
    )
}

/**
 * Ancora etichetei unei usi (in plan), langa capatul usii, si daca textul
 * porneste spre dreapta din ancora (altfel se termina in ancora).
 */
fun ObiectSala.ancoraEticheta(): Pair<Offset, Boolean> {
    // mij is the middle of the threshold, which is the local bottom edge. pe is the local x axis
    // and afara is local -y, the side the door opens toward, both expressed in plan coordinates.
    val mij = centru() + roteste(Offset(0f, h / 2f), rot)
    val pe = roteste(Offset(1f, 0f), rot)
    val afara = roteste(Offset(0f, -1f), rot)
    // This is the threshold end at local (w,h), where the label is anchored.
    val pozitie = mij + pe * (w / 2f)
    // pe.x is zero only for rot 90 or 270, when the door sits on a vertical wall.
    return if (pe.x == 0f) {
        // perete vertical: textul sta dincolo de marginea de sus
        val dr = afara.x > 0
        // Pushes the anchor 12 units outward and 10 along the edge. The text runs rightward when
        // the outward direction points right.
        Pair(pozitie + afara * 12f + pe * 10f, dr)
    } else {
        // perete orizontal: textul sta deasupra palatului
        val dreapta = pe.x > 0
        // Places the anchor 8 units past the threshold end and 16 outward. The text reads
        // rightward for rot 0 and ends at the anchor for rot 180.
        Pair(pozitie + pe * 8f + afara * 16f, dreapta)
    }
}

/** Suprafata etichetei (in plan) pentru hit-test. */
fun ObiectSala.suprafataEticheta(): Rect? {
    // These are the same conditions under which deseneazaZona draws door labels, so the hit area
    // exists only when a label is visible.
    if (fel != FelObiect.USA || text.isBlank()) return null
    val (a, pe) = ancoraEticheta()
    // Estimates the width at 9 units per character plus 6 rather than measuring it; "BAR" gives
    // 33. The box spans from 14 units above the anchor to 6 below, around the text placed by
    // text().
    val lat = text.length * 9f + 6f
    return if (pe) Rect(a.x - 4f, a.y - 14f, a.x + lat, a.y + 6f)
    else Rect(a.x - lat, a.y - 14f, a.x + 4f, a.y + 6f)
}

// Ordinea desenarii (mic -> dedesubt, mare -> deasupra).
fun FelObiect.ordine(): Int = when (this) {
    // The drawing order is ascending and obiectLa walks it reversed, so whatever is drawn on top
    // is hit first.
    FelObiect.SUPRAFATA -> 0
    FelObiect.SCARA -> 1
    FelObiect.PERETE -> 2
    FelObiect.USA -> 3
    FelObiect.TEXT -> 4
    FelObiect.MASA -> 5
}

/** Obiectul de sub punctul (plan). Mesele au prioritate fata de usi/pereti. */
fun ZonaSala.obiectLa(p: Offset): ObiectSala? =
    obiecte.sortedBy { it.fel.ordine() }.asReversed().firstOrNull {
        // The point is moved into local space to test the object body, while the label rectangle
        // is already in plan space. sortedBy is stable, so among objects of the same kind the
        // later one in the list is drawn last and hit first.
        it.suprafataLocala().contains(it.laLocal(p)) ||
            it.suprafataEticheta()?.contains(p) == true
    }

/** Mana de redimensionare (coltul opus originii locale). */
fun ObiectSala.peManer(p: Offset): Boolean {
    // Text and doors never show a handle in obiect, so they never report one here.
    if (fel == FelObiect.TEXT || fel == FelObiect.USA) return false
    val p2 = laLocal(p)
    // This area is larger than the 16-unit square drawn at (w-2, h-2), to make it easier to grab.
    // For w=h=80 it spans 64 to 108 on both axes.
    return Rect(w - 16f, h - 16f, w + 28f, h + 28f).contains(p2)
}

// =============================================================================
// Culori din tema
// =============================================================================

@Composable
fun culoriSala(): CuloriSala {
    val s = MaterialTheme.colorScheme
    val e = LocalPosStatusColors.current
    val neutra = CuloriStare(s.surface, s.outline, s.onSurface)
    val libera = CuloriStare(e.successContainer, e.success, e.onSuccessContainer)
    val ocupat = CuloriStare(s.errorContainer, s.error, s.onErrorContainer)
    // OPEN, SENT_TO_KITCHEN and LATE share the error colours, and TO_PAY gets the warning colours.
    // States missing from the map fall back to libera wherever stari is read.
    val stari = mapOf(
        OrderState.OPEN to ocupat,
        OrderState.SENT_TO_KITCHEN to ocupat,
        OrderState.LATE to ocupat,
        OrderState.TO_PAY to CuloriStare(e.warningContainer, e.warning, e.onWarningContainer),
    )
    return CuloriSala(
        podea = s.surfaceContainerLowest,
        grila = s.outlineVariant.copy(alpha = 0.45f),
        contur = s.outlineVariant,
        textSecundar = s.onSurfaceVariant,
        suprafata = s.surfaceVariant,
        perete = s.outline,
        text = s.onSurface,
        scaun = s.onSurfaceVariant,
        selectie = s.primary,
        neutra = neutra,
        libera = libera,
        stari = stari,
    )
}

/** Daca zona are culoare personalizata, o aplica podelei + geometriei zonei. */
fun CuloriSala.pentruZona(zona: ZonaSala): CuloriSala {
    // Returns the theme colours unchanged when culoareDinHex gives null.
    val c = culoareDinHex(zona.culoare) ?: return this
    // Accent contrastant fata de podea (inchis pe podea deschisa, deschis pe podea inchisa).
    val deInchis = c.luminance() > 0.45f
    val acc = if (deInchis) Color(0xFF1E2421) else Color(0xFFF1F4F2)
    // Only floor and geometry colours are replaced. The values selectie, neutra, libera and stari
    // keep the theme colours, so table status colours stay the same in every zone.
    return copy(
        podea = c,
        grila = acc.copy(alpha = 0.10f),
        contur = acc.copy(alpha = 0.22f),
        textSecundar = acc.copy(alpha = 0.72f),
        suprafata = acc.copy(alpha = 0.07f),
        perete = acc.copy(alpha = 0.45f),
        text = acc,
        scaun = acc.copy(alpha = 0.68f),
    )
}

// =============================================================================
// Desenare plan
// =============================================================================

private val PUNCTAT = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f)

/**
 * Deseneaza planul zonei (document + zoom/pan). scara mapeaza
 * coordonatele-plan in pixeli de ecran.
 */
fun DrawScope.deseneazaZona(
    zona: ZonaSala,
    scara: ScaraPlan,
    culoriTema: CuloriSala,
    masura: TextMeasurer,
    editare: Boolean,
    selectie: Set<String> = emptySet(),
    infoMasa: (ObiectSala) -> InfoMasa? = { null },
    dreptunghiSelectie: Rect? = null,
    grila: Boolean = editare,
    puls: Float = 0f,
) {
    // Every later step uses these zone-adjusted colours, including the grid.
    val culori = culoriTema.pentruZona(zona)
    // The floor is filled before the transform, so it covers the whole canvas in screen pixels and
    // not just the plan area.
    drawRect(color = culori.podea)
    val dimensiune = drawContext.size
    // The save is paired with the restore in finally, so pan and zoom do not leak into later
    // drawing even if drawing throws. The canvas size is captured here and set back at the end.
    drawContext.canvas.save()
    try {
        // Translating first and then scaling maps plan point p to screen s·p + (ox, oy). With s=2
        // and ox=10, plan x=100 lands at screen x 210.
        drawContext.transform.translate(scara.ox, scara.oy)
        drawContext.transform.scale(scara.s, scara.s, Offset.Zero)

        if (grila) deseneazaGrila(culoriTema = culori)

        // The resize handle is drawn only when exactly one object is selected.
        val unSingurObiectSelectat = selectie.size == 1
        zona.obiecte.sortedBy { it.fel.ordine() }.forEach { o ->
            obiect(o, culori, masura, editare, o.id in selectie, unSingurObiectSelectat, infoMasa(o), puls)
        }
        // Etichetele usilor se deseneaza dupa toate obiectele, cu MAJUSCULE.
        zona.obiecte.filter { it.fel == FelObiect.USA && it.text.isNotBlank() }.forEach { o ->
            val (p, pe) = o.ancoraEticheta()
            // Drawing door labels after all objects keeps tables and walls from covering them.
            // Align 0 starts the text at the anchor and -1 ends it there.
            text(masura, o.text.uppercase(), p, 12f, culori.text, FontWeight.Bold,
                align = if (pe) 0 else -1)
        }

        // Dreptunghiul de selectie (rubber band), in coordonatele planului
        if (dreptunghiSelectie != null) {
            // The band is given in plan coordinates, so it uses the same transform: a 12% fill,
            // then a dashed outline.
            drawRect(color = culori.selectie.copy(alpha = 0.12f), topLeft = dreptunghiSelectie.topLeft,
                size = dreptunghiSelectie.size)
            drawRect(color = culori.selectie, topLeft = dreptunghiSelectie.topLeft,
                size = dreptunghiSelectie.size,
                style = Stroke(1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)))
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = dimensiune
    }
}

private fun DrawScope.deseneazaGrila(culoriTema: CuloriSala) {
    // The grid covers a fixed 1200x760 plan area with lines every 40 units, which makes 31
    // vertical and 20 horizontal lines. It does not depend on the zone's objects.
    val pas = 40f
    var v = 0f
    while (v <= 1200f) {
        drawLine(culoriTema.grila, Offset(v, 0f), Offset(v, 760f), 1f)
        v += pas
    }
    var h = 0f
    while (h <= 760f) {
        drawLine(culoriTema.grila, Offset(0f, h), Offset(1200f, h), 1f)
        h += pas
    }
}

// Marime in unitati de plan, independenta de densitate si de scalarea fontului.
private fun DrawScope.u(unitati: Float): TextUnit = (unitati / (density * fontScale)).sp

/**
 * Measures the text, then positions it itself: horizontally by align, and vertically so the point
 * sits 78% of the text height down from the text's top.
 */
private fun DrawScope.text(
    masura: TextMeasurer,
    t: String,
    punct: Offset,
    marime: Float,
    culoare: Color,
    greutate: FontWeight = FontWeight.Medium,
    align: Int = 1, // -1 se termina in punct, 0 incepe din punct, 1 centrat pe punct
) {
    val rezultat = masura.measure(
        t,
        TextStyle(color = culoare, fontSize = u(marime), fontWeight = greutate, textAlign = TextAlign.Center),
    )
    val lat = rezultat.size.width.toFloat()
    val inalt = rezultat.size.height.toFloat()
    // For a 40-unit-wide text at x=100, align -1 starts at 60, align 0 at 100 and align 1 at 80.
    val x = when (align) { -1 -> punct.x - lat; 0 -> punct.x; else -> punct.x - lat / 2f }
    drawText(rezultat, topLeft = Offset(x, punct.y - inalt * 0.78f))
}

private fun DrawScope.obiect(
    o: ObiectSala,
    c: CuloriSala,
    masura: TextMeasurer,
    editare: Boolean,
    ales: Boolean,
    unul: Boolean,
    info: InfoMasa?,
    puls: Float,
) {
    // The translation is applied outside the save and undone by hand in the outer finally. This
    // keeps the object origin in place for both the rotated geometry and the unrotated labels.
    drawContext.transform.translate(o.x.toFloat(), o.y.toFloat())
    try {
        // Geometria se deseneaza in reperul rotit in jurul centrului obiectului.
        val dimensiune = drawContext.size
        drawContext.canvas.save()
        try {
            // The pivot is the local centre, matching laLocal and laPlan, so hit-testing agrees
            // with what is drawn.
            drawContext.transform.rotate(o.rot.toFloat(), Offset(o.w / 2f, o.h / 2f))

            when (o.fel) {
            FelObiect.PERETE -> drawRoundRect(c.perete, size = Size(o.w.toFloat(), o.h.toFloat()), cornerRadius = CornerRadius(2f))
            FelObiect.USA -> {
                // Usa: prag, foaia usii si arcul de deschidere punctat.
                drawLine(c.podea, Offset(0f, o.h.toFloat()), Offset(o.w.toFloat(), o.h.toFloat()), strokeWidth = 14f)
                val raza = o.w * 0.9f
                // Draws the door leaf, standing straight up from the hinge at (0,h) with length
                // raza.
                drawLine(c.perete, Offset(0f, o.h.toFloat()), Offset(0f, o.h - raza), strokeWidth = 3f)
                // This is a quarter circle centred on the hinge at (0,h). It starts pointing up at
                // -90 degrees and sweeps to pointing right, and its bounding square is 2·raza
                // wide.
                drawArc(
                    c.contur, startAngle = -90f, sweepAngle = 90f, useCenter = false,
                    topLeft = Offset(-raza, o.h - raza), size = Size(2 * raza, 2 * raza),
                    style = Stroke(1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f)),
                )
            }
            FelObiect.SUPRAFATA -> {
                drawRoundRect(c.suprafata, size = Size(o.w.toFloat(), o.h.toFloat()), cornerRadius = CornerRadius(6f))
                drawRoundRect(c.contur, size = Size(o.w.toFloat(), o.h.toFloat()), cornerRadius = CornerRadius(6f),
                    style = Stroke(1.5f, pathEffect = PUNCTAT))
            }
            FelObiect.MASA -> masa(o, c, editare, ales, info, puls)
            FelObiect.SCARA -> {
                // Treptele = linii verticale la 20 px, plus o sageata pe axa lungimii.
                drawRect(c.suprafata, size = Size(o.w.toFloat(), o.h.toFloat()))
                drawRect(c.contur, size = Size(o.w.toFloat(), o.h.toFloat()), style = Stroke(1.5f))
                var t = 20f
                // Draws a step line every 20 units while it stays strictly inside the width. For
                // w=160 that gives lines at 20 through 140, which is 7 lines.
                while (t < o.w) {
                    drawLine(c.contur, Offset(t, 0f), Offset(t, o.h.toFloat()), 1.5f)
                    t += 20f
                }
                val mij = o.h / 2f
                // The arrow shaft runs along the middle. The two head strokes start 10 units back
                // and 8 above or below, and meet at w-16.
                drawLine(c.perete, Offset(12f, mij), Offset(o.w - 16f, mij), 2f)
                drawLine(c.perete, Offset(o.w - 26f, mij - 8f), Offset(o.w - 16f, mij), 2f)
                drawLine(c.perete, Offset(o.w - 26f, mij + 8f), Offset(o.w - 16f, mij), 2f)
            }
            FelObiect.TEXT -> Unit // textul se deseneaza mai jos, neroteit
        }

            // Mana / conturul de selectie (in reperul rotit al obiectului).
            if (editare && ales) {
                val s = o.suprafataLocala()
                // Tables use a fixed 10-unit frame instead of their chair-inclusive local surface.
                val p2 = if (o.fel == FelObiect.MASA) {
                    Rect(-10f, -10f, o.w + 10f, o.h + 10f)
                } else {
                    // Cadrul acopera toata suprafata locala (inclusiv bufferele
                    // usii/peretelui), nu doar dreptunghiul nominal.
                    s.inflate(6f)
                }
                // Round tables get an oval frame so it follows their outline.
                if (o.fel == FelObiect.MASA && o.forma == ro.evvarel.pos.data.sala.FormaMasa.ROTUNDA) {
                    drawOval(c.selectie, topLeft = p2.topLeft, size = p2.size,
                        style = Stroke(2f, pathEffect = PUNCTAT))
                } else {
                    drawRect(c.selectie, topLeft = p2.topLeft, size = p2.size,
                        style = Stroke(2f, pathEffect = PUNCTAT))
                }
                // The same exclusions as in peManer, so the drawn handle matches the area that
                // accepts drags.
                if (unul && !(o.fel == FelObiect.TEXT || o.fel == FelObiect.USA)) {
                    drawRoundRect(c.podea, topLeft = Offset(o.w - 2f, o.h - 2f),
                        size = Size(16f, 16f), cornerRadius = CornerRadius(3f))
                    drawRoundRect(c.selectie, topLeft = Offset(o.w - 2f, o.h - 2f),
                        size = Size(16f, 16f), cornerRadius = CornerRadius(3f),
                        style = Stroke(2.5f))
                }
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = dimensiune
        }

        // Etichete in reper neroteit (numele nu se inclina)
        val cx = o.w / 2f
        val cy = o.h / 2f
        // The frame here is translated but not rotated. Rotation pivots on (w/2, h/2), so centred
        // labels stay on the rotated object's centre. Offsets for text notes and the stairs label
        // are not rotated.
        when (o.fel) {
            FelObiect.MASA -> {
                // Uses the text colour of the order state, or the free-table colour when there is
                // no info or the state is not in stari.
                val accent = if (info != null) (c.stari[info.stare]?.let { it.text } ?: c.libera.text)
                else c.libera.text
                // Editing shows the number and seat count. Service with info shows the number,
                // total and minutes, and a free table shows only its number.
                if (editare) {
                    text(masura, "${o.numar}", Offset(cx, cy + 2f), 20f, c.text, FontWeight.Bold)
                    text(masura, "${o.scaune} locuri", Offset(cx, cy + 20f), 12f, c.textSecundar)
                } else if (info != null) {
                    text(masura, "${o.numar}", Offset(cx, cy - 4f), 20f, accent, FontWeight.Bold)
                    text(masura, info.total, Offset(cx, cy + 14f), 13f, c.text)
                    text(masura, "${info.minute} min", Offset(cx, cy + 30f), 12f, c.textSecundar)
                } else {
                    text(masura, "${o.numar}", Offset(cx, cy + 8f), 20f, c.libera.text, FontWeight.Bold)
                }
            }
            FelObiect.SUPRAFATA -> text(masura, o.text.uppercase(), Offset(cx, cy + 5f), 13f, c.textSecundar)
            FelObiect.TEXT -> {
                // Text notes are not rotated at all: the text starts at local (0,16) and the frame
                // sits 6 units outside w and h.
                text(masura, o.text, Offset(0f, 16f), 14f, c.textSecundar, align = 0)
                // In mod vizualizare, textul de adnotare nu are cadru
                if (editare && ales) {
                    drawRect(c.selectie, topLeft = Offset(-6f, -6f), size = Size(o.w + 12f, o.h + 12f),
                        style = Stroke(2f, pathEffect = PUNCTAT))
                }
            }
            FelObiect.SCARA -> text(masura, "SCAR\u0102", Offset(8f, -8f), 12f, c.textSecundar, align = 0)
            else -> Unit
        }
    } finally {
        // Undoes the translation from the start of obiect, even if drawing failed.
        drawContext.transform.translate(-o.x.toFloat(), -o.y.toFloat())
    }
}

private fun DrawScope.masa(
    o: ObiectSala,
    c: CuloriSala,
    editare: Boolean,
    ales: Boolean,
    info: InfoMasa?,
    puls: Float,
) {
    val w = o.w.toFloat()
    val h = o.h.toFloat()
    // Chairs are drawn first so the table top covers where they meet it.
    scaune(o, c)
    // Editing uses the neutral colours. Otherwise the order state picks the colours, with libera
    // when there is no info or the state is not in stari.
    val cul = if (editare) c.neutra else (info?.let { c.stari[it.stare] } ?: c.libera)
    // Mesele de plata pulseaza discret (umplere + contur)
    val dePlata = !editare && info?.stare == OrderState.TO_PAY
    // Tables waiting for payment blend their fill toward the outline colour by 0.10 + 0.45·puls.
    // For example, puls=0 gives 0.10 and puls=1 gives 0.55.
    val umplere = cul.umplere.let { u ->
        if (dePlata) androidx.compose.ui.graphics.lerp(u, cul.contur, 0.10f + 0.45f * puls) else u
    }
    // A table selected during service gets a fixed 4-unit stroke, which overrides the pulsing
    // width of 2 + 2·puls.
    val stroke = Stroke(
        if (ales && !editare) 4f
        else when {
            dePlata -> 2f + 2f * puls
            else -> 2f
        },
    )
    if (o.forma == ro.evvarel.pos.data.sala.FormaMasa.ROTUNDA) {
        drawOval(umplere, size = Size(w, h))
        drawOval(cul.contur, size = Size(w, h), style = stroke)
    } else {
        drawRoundRect(umplere, size = Size(w, h), cornerRadius = CornerRadius(10f))
        drawRoundRect(cul.contur, size = Size(w, h), cornerRadius = CornerRadius(10f), style = stroke)
    }
}

private fun DrawScope.scaune(o: ObiectSala, c: CuloriSala) {
    val n = o.scaune
    if (n <= 0) return
    val w = o.w.toFloat()
    val h = o.h.toFloat()
    val sw = 28f
    val sh = 10f
    val cr = CornerRadius(5f)
    when {
        o.forma == ro.evvarel.pos.data.sala.FormaMasa.ROTUNDA -> {
            // Uses only the width as the radius, and puts chair centres raza+13 from the centre.
            // They start at the top (-π/2) and go clockwise, so n=4 gives top, right, bottom,
            // left.
            val raza = w / 2f
            for (i in 0 until n) {
                val unghi = i * 2 * PI / n - PI / 2
                drawCircle(
                    c.scaun, radius = 9f,
                    center = Offset(
                        raza + (raza + 13f) * kotlin.math.cos(unghi).toFloat(),
                        h / 2f + (raza + 13f) * kotlin.math.sin(unghi).toFloat(),
                    ),
                )
            }
        }
        // Square tables with up to four chairs fill the sides in the order top, bottom, left,
        // right. Square tables with more than four chairs fall to the branch below.
        o.forma == ro.evvarel.pos.data.sala.FormaMasa.PATRATA && n <= 4 -> {
            if (n >= 1) scauneOrizontal(c, cr, w / 2f, -sh - 7f)
            if (n >= 2) scauneOrizontal(c, cr, w / 2f, h + 7f)
            if (n >= 3) scauneVertical(c, cr, -sw / 2f - 3f, h / 2f)
            if (n >= 4) scauneVertical(c, cr, w + 7f, h / 2f)
        }
        else -> {
            // lung: scaune sus/jos, pe latura lunga; la mese lungi mari cate unul si la capete
            val laterale = if (n > 8 && w > h) 2 else 0
            val peLaturiLungi = n - laterale
            // Rounds up so that an odd count puts the extra chair on top; n=5 gives 3 on top and 2
            // below.
            val scauneSus = (peLaturiLungi + 1) / 2
            val scauneJos = peLaturiLungi - scauneSus
            for (i in 1..scauneSus) scauneOrizontal(c, cr, w * i / (scauneSus + 1), -sh - 7f)
            for (i in 1..scauneJos) scauneOrizontal(c, cr, w * i / (scauneJos + 1), h + 7f)
            if (laterale == 2) {
                scauneVertical(c, cr, -sw / 2f - 3f, h / 2f)
                scauneVertical(c, cr, w + 7f, h / 2f)
            }
        }
    }
}

private fun DrawScope.scauneOrizontal(c: CuloriSala, cr: CornerRadius, x: Float, y: Float) {
    // Centres a 28x10 chair horizontally on x with its top edge at y. The sizes match sw and sh in
    // scaune.
    drawRoundRect(c.scaun, topLeft = Offset(x - 14f, y), size = Size(28f, 10f), cornerRadius = cr)
}

private fun DrawScope.scauneVertical(c: CuloriSala, cr: CornerRadius, x: Float, y: Float) {
    // The same chair turned upright, 10x28 and centred vertically on y.
    drawRoundRect(c.scaun, topLeft = Offset(x, y - 14f), size = Size(10f, 28f), cornerRadius = cr)
}

// =============================================================================
// Sabloane obiecte noi (dimensiuni in px-plan)
// =============================================================================

fun sablon(fel: FelObiect, forma: ro.evvarel.pos.data.sala.FormaMasa = ro.evvarel.pos.data.sala.FormaMasa.PATRATA): Pair<Int, Int> =
    when (fel) {
        // Returns the default (width, height) in plan units for a new object. forma matters only
        // for tables.
        FelObiect.MASA -> when (forma) {
            ro.evvarel.pos.data.sala.FormaMasa.PATRATA -> 80 to 80
            ro.evvarel.pos.data.sala.FormaMasa.DREPTUNGHI -> 180 to 80
            ro.evvarel.pos.data.sala.FormaMasa.ROTUNDA -> 100 to 100
        }
        FelObiect.USA -> 80 to 40
        FelObiect.PERETE -> 240 to 12
        FelObiect.SUPRAFATA -> 280 to 80
        FelObiect.SCARA -> 160 to 120
        FelObiect.TEXT -> 80 to 22
    }
