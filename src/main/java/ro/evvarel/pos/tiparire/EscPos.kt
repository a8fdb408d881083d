/*
 * Turns a Bilet into one ESC/POS byte stream for the printer described by Imprimanta. codifica
 * splits the rows into pieces at each Rand.Taiere. Each piece is then either written as text
 * commands, through text, align, style, line and codificaText, or drawn onto a bitmap by
 * deseneaza, sized through calibreaza and Masura, and sent by raster. Image rows pass through
 * imagineMonocroma and monocrom in both modes. Bitmaps are recycled by whoever draws or sends them
 * last, so each one must be used only once.
 */
package ro.evvarel.pos.tiparire

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.text.Normalizer

/**
 * Codifica biletele in comenzi ESC/POS, fie ca text, fie ca imagine raster
 * trimisa in benzi de cate [BANDA] randuri.
 */
object EscPos {
    /**
     * Maximum number of rows in one GS v 0 command; taller bitmaps are sent as several consecutive
     * commands.
     */
    private const val BANDA = 128
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D
    private const val LF: Byte = 0x0A

    /** Codurile CP852 ale diacriticelor romanesti. */
    private val CP852 = mapOf(
        'ă' to 0xC7, 'Ă' to 0xC6,
        'â' to 0x83, 'Â' to 0xB6,
        'î' to 0x8C, 'Î' to 0xD7,
        'ș' to 0xAD, 'ş' to 0xAD, 'Ș' to 0xB8, 'Ş' to 0xB8,
        'ț' to 0xEE, 'ţ' to 0xEE, 'Ț' to 0xDD, 'Ţ' to 0xDD
    )

    /** Inlocuiri ASCII pentru caracterele tipografice. */
    private val INLOCUIRI = mapOf(
        '„' to '"', '”' to '"', '“' to '"',
        '’' to '\'', '‘' to '\'',
        '–' to '-', '—' to '-',
        '·' to '-', '…' to '.'
    )

    /**
     * The output starts with a single ESC @. Each non-empty piece is followed by ESC d 3 and, when
     * imp.taiere is set, a GS V 66 0 cut. For example, rows [A, Taiere, B] give two pieces, each
     * fed and cut separately.
     */
    fun codifica(continut: Bilet, imp: Imprimanta): ByteArray {
        val tot = ByteArrayOutputStream()
        // Biletul se imparte in bucati la fiecare Rand.Taiere.
        val bilete = mutableListOf(mutableListOf<Rand>())
        // The Taiere rows themselves are dropped. Consecutive or trailing ones only create empty
        // pieces, which are skipped below.
        for (rand in continut.randuri) {
            if (rand == Rand.Taiere) bilete.add(mutableListOf()) else bilete.last() += rand
        }
        tot.write(byteArrayOf(ESC, '@'.code.toByte())) // initializare

        // Pagina de cod, unde nu se tipareste imagine.
        if (!imp.caImagine && imp.diacritice == Diacritice.CP852) {
            // ESC t selects the printer code page. It is only needed when CP852 bytes are sent as
            // text; in image mode the text is drawn, so no code page applies.
            tot.write(byteArrayOf(ESC, 't'.code.toByte(), imp.paginaCod.toByte()))
        }

        // Skipping empty pieces keeps a duplicate or trailing Taiere from producing an extra feed
        // and cut.
        for (b in bilete.filter { it.isNotEmpty() }) {
            // Doua randuri goale la sfarsitul fiecarei bucati.
            val bi = Bilet(b + Rand.Spatiu + Rand.Spatiu)
            // In image mode the whole piece, including the two blank rows, becomes a single
            // bitmap.
            if (imp.caImagine) raster(tot, deseneaza(bi, imp.latime))
            else text(tot, bi, imp)
            tot.write(byteArrayOf(ESC, 'd'.code.toByte(), 3)) // avans hartie
            if (imp.taiere) tot.write(byteArrayOf(GS, 'V'.code.toByte(), 66, 0)) // taiere
        }
        return tot.toByteArray()
    }

    /**
     * Holds the full-size column count and the calibrated text size for one deseneaza call. The
     * cache keeps one Paint per (factor, bold) pair. coloane divides the columns by the factor
     * with a floor of 8: 48 columns at factor 2 give 24, while 10 columns give 8 rather than 5.
     */
    private class Masura(val col: Int, val dim: Float) {
        private val cache = HashMap<Pair<Float, Boolean>, Paint>()
        fun paint(f: Float, b: Boolean): Paint = cache.getOrPut(f to b) { EscPos.paint(dim * f, b) }
        fun coloane(f: Float) = (col / f).toInt().coerceAtLeast(8)
    }

    /** Tiparire ca text ESC/POS. */
    private fun text(o: ByteArrayOutputStream, bilet: Bilet, p: Imprimanta) {
        // The full-size column count, halved only by coloaneLa for double-width rows.
        val col = p.latime.coloane
        for (rand in bilet.randuri) when (rand) {
            is Rand.Text -> {
                align(o, rand.aliniere); style(o, rand.bold, rand.factor)
                for (l in rupe(rand.text, coloaneLa(col, rand.factor), rand.indent)) line(o, p, l)
            }
            is Rand.Coloane -> {
                align(o, Aliniere.STANGA); style(o, rand.bold, rand.factor)
                for (l in inColoane(rand.stanga, rand.dreapta, coloaneLa(col, rand.factor))) line(o, p, l)
            }
            // The rule is forced to normal size so that col dashes span the paper, whatever style
            // the previous row left.
            Rand.Linie -> { align(o, Aliniere.STANGA); style(o, false, 1f); line(o, p, "-".repeat(col)) }
            // A bare LF keeps whatever alignment and style the previous row set.
            Rand.Spatiu -> o.write(LF.toInt())
            Rand.Taiere -> Unit
            is Rand.Imagine -> imagineMonocroma(rand, p.latime)?.let { align(o, Aliniere.STANGA); raster(o, it) }
        }
        // Orice a facut comanda, lasam imprimanta readusa la „normal".
        style(o, false, 1f); align(o, Aliniere.STANGA)
    }

    /**
     * Only factor 1.75 or more makes style send double width, so only then do the columns halve
     * (48 becomes 24). Factors from 1.2 to 1.75 double only the height and keep every column.
     */
    private fun coloaneLa(col: Int, factor: Float) = if (factor >= 1.75f) col / 2 else col

    /**
     * The ordinal is sent directly as the ESC a parameter, which ESC/POS reads as 0 left, 1
     * centre, 2 right. The declaration order of Aliniere therefore decides the printed alignment.
     */
    private fun align(o: ByteArrayOutputStream, a: Aliniere) =
        o.write(byteArrayOf(ESC, 'a'.code.toByte(), a.ordinal.toByte()))

    private fun line(o: ByteArrayOutputStream, p: Imprimanta, s: String) {
        o.write(codificaText(s, p.diacritice)); o.write(LF.toInt())
    }

    /**
     * ESC E 1 or 0 turns emphasis on or off for everything that follows.
     */
    private fun style(o: ByteArrayOutputStream, bold: Boolean, factor: Float) {
        o.write(byteArrayOf(ESC, 'E'.code.toByte(), if (bold) 1 else 0))
        // The thresholds must match coloaneLa. For example, 1.5 gives 0x01 (height only), 2.0
        // gives 0x11 (width and height in the GS ! nibbles), and 1.0 gives normal size.
        val mod = when {
            factor >= 1.75f -> 0x11 // dublu pe ambele
            factor >= 1.2f -> 0x01 // dublu pe inaltime
            else -> 0x00
        }
        o.write(byteArrayOf(GS, '!'.code.toByte(), mod.toByte()))
    }

    /** Deseneaza biletul pe un bitmap, pentru tiparirea ca imagine. */
    internal fun deseneaza(bilet: Bilet, latime: LatimeHartie): Bitmap {
        val m = calibreaza(latime)
        val desene = mutableListOf<Desen>()
        var y = 0

        // Works in two passes. This loop collects one Desen per printed line; the next loop sums
        // the heights to size the bitmap, and the last one draws. All three must use the same
        // height rules: bitmap plus 8, rule 12, text inaltime.
        for (rand in bilet.randuri) when (rand) {
            is Rand.Text -> {
                val paint = m.paint(rand.factor, rand.bold)
                for (l in rupe(rand.text, m.coloane(rand.factor), rand.indent)) desene += Desen(l, paint, rand.aliniere)
            }
            is Rand.Coloane -> {
                val paint = m.paint(rand.factor, rand.bold)
                for (l in inColoane(rand.stanga, rand.dreapta, m.coloane(rand.factor)))
                    desene += Desen(l, paint, Aliniere.STANGA)
            }
            Rand.Linie -> desene += Desen("", m.paint(1f, false), Aliniere.STANGA, linie = true)
            Rand.Spatiu -> desene += Desen("", m.paint(1f, false), Aliniere.STANGA)
            Rand.Taiere -> Unit
            is Rand.Imagine -> {
                imagineMonocroma(rand, latime)?.let { desene += Desen("", m.paint(1f, false), Aliniere.STANGA, bitmap = it) }
            }
        }

        // Inaltimea totala, dupa ce toate desenele sunt stranse.
        for (d in desene) y += when {
            // An 8-pixel gap follows each image.
            d.bitmap != null -> d.bitmap.height + 8
            d.linie -> 12
            else -> inaltime(d.p)
        }
        // createBitmap rejects a zero height, which an empty list would otherwise produce.
        val h = y.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(latime.puncte, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        // Linie intrerupta pentru Rand.Linie.
        val punctat = Paint().apply { color = Color.BLACK; strokeWidth = 2f; pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f) }
        y = 0
        for (d in desene) {
            if (d.bitmap != null) {
                c.drawBitmap(d.bitmap, 0f, y.toFloat(), null)
                y += d.bitmap.height + 8
                // Image bitmaps belong to this method and are each drawn exactly once, so they are
                // freed right after drawing.
                d.bitmap.recycle()
                continue
            }
            if (d.linie) {
                // The dashed rule sits in the middle of its 12-pixel slot.
                c.drawLine(0f, y + 6f, latime.puncte.toFloat(), y + 6f, punctat)
                y += 12
                continue
            }
            val dh = inaltime(d.p)
            val w = d.p.measureText(d.text)
            val x = when (d.aliniere) {
                Aliniere.STANGA -> 0f
                // The offset is clamped to 0, so text wider than the paper starts at the left edge
                // and overflows to the right.
                Aliniere.CENTRU -> ((latime.puncte - w) / 2f).coerceAtLeast(0f)
                Aliniere.DREAPTA -> (latime.puncte - w).coerceAtLeast(0f)
            }
            // ascent is negative, so the glyph top sits 2 px below the slot top. The +4 in
            // inaltime leaves 2 px below as well.
            c.drawText(d.text, x, y + 2f - d.p.fontMetrics.ascent, d.p)
            y += dh
        }
        return bmp
    }

    /**
     * One drawn line. A set linie or bitmap turns it into a rule or an image, and then its text
     * and p are ignored.
     */
    private class Desen(
        val text: String,
        val p: Paint,
        val aliniere: Aliniere,
        val linie: Boolean = false,
        val bitmap: Bitmap? = null
    )

    /**
     * Measures "M" at size 24 and scales the size so that p.coloane monospace characters fill
     * p.puncte dots. For example, with 576 dots, 48 columns and an M 14.4 px wide:
     * 576·24/(14.4·48) = 20, times 0.98 gives 19.6.
     */
    private fun calibreaza(p: LatimeHartie): Masura {
        val l0 = paint(24f, false).measureText("M")
        // Dimensiunea se reduce cu 2 %.
        val dim = p.puncte * 24f / (l0 * p.coloane) * 0.98f
        return Masura(p.coloane, dim)
    }

    /**
     * Line height in pixels is the font's full extent plus 4, truncated to an Int.
     */
    private fun inaltime(p: Paint): Int = (p.fontMetrics.descent - p.fontMetrics.ascent + 4).toInt()

    private fun paint(dimensiune: Float, bold: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Font monospace, ca sa se alinieze coloanele.
        typeface = Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL)
        textSize = dimensiune
        color = Color.BLACK
    }

    /**
     * Incarca imaginea, o decupeaza dupa taieri, o scaleaza la procentul cerut
     * din latimea hartiei si o face monocroma; null daca nu se poate citi.
     */
    internal fun imagineMonocroma(imagine: Rand.Imagine, p: LatimeHartie): Bitmap? {
        // A failed decode, whether it returns null or throws, yields null.
        val brut = runCatching { BitmapFactory.decodeFile(imagine.cale) }.getOrNull() ?: return null
        val t = imagine.taiere
        // Each side is clamped to 45 %, so at least 10 % of each dimension remains. On a 100-pixel
        // width with 45 % off both sides, 45..55 is kept.
        val cadru = Rect(
            brut.width * t.stanga.coerceIn(0, 45) / 100,
            brut.height * t.sus.coerceIn(0, 45) / 100,
            brut.width - brut.width * t.dreapta.coerceIn(0, 45) / 100,
            brut.height - brut.height * t.jos.coerceIn(0, 45) / 100
        )
        // With 576 dots at 50 %, the image is 288 dots wide. The percent is clamped to 20..100 and
        // the result to at least 16 dots.
        val latime = (p.puncte * imagine.latimeProcent.coerceIn(20, 100) / 100).coerceAtLeast(16)
        // The height keeps the crop's aspect ratio, using Long to avoid overflow: a 400×300 crop
        // at 288 wide gives 216. The clamp to 1..1200 stretches the image when it applies.
        val inaltime = (cadru.height().toLong() * latime / cadru.width().coerceAtLeast(1)).toInt().coerceIn(1, 1200)
        // The canvas spans the full paper width, so raster rows cover the paper with the image
        // centred.
        val scaled = Bitmap.createBitmap(p.puncte, inaltime, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaled)
        canvas.drawColor(Color.WHITE)
        // Centrata pe fundal alb.
        val x = (p.puncte - latime) / 2f
        canvas.drawBitmap(brut, cadru, RectF(x, 0f, x + latime, inaltime.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
        brut.recycle()
        // monocrom thresholds scaled in place and returns the same object.
        return monocrom(scaled, imagine.nuante)
    }

    /** Procentele de margine alba ale imaginii, intre 0 si 45; null daca nu se poate citi. */
    fun marginiAlbe(cale: String): Taieri? {
        val brut = runCatching { BitmapFactory.decodeFile(cale) }.getOrNull() ?: return null
        val w = brut.width
        val h = brut.height
        val px = IntArray(w * h)
        brut.getPixels(px, 0, w, 0, 0, w, h)
        brut.recycle()
        // Integer luma from weights 299/587/114 per thousand.
        fun luma(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        var st = w
        var dr = -1
        var sus = h
        var jos = -1
        for (y in 0 until h) for (x in 0 until w) if (luma(px[y * w + x]) < 200) {
            if (x < st) st = x
            if (x > dr) dr = x
            if (y < sus) sus = y
            if (y > jos) jos = y
        }
        // Imagine complet alba: fara taieri.
        if (dr < 0) return Taieri()
        // For example, 150 white pixels out of 1000 give 15 − 2 = 13 %, while a 1 % margin gives
        // −1 and becomes 0.
        fun procent(n: Int, l: Int) = (n * 100 / l - 2).coerceIn(0, 45) // 2 % rezerva
        return Taieri(procent(st, w), procent(w - 1 - dr, w), procent(sus, h), procent(h - 1 - jos, h))
    }

    /** Prag la 128; cu nuante, eroarea se imparte Floyd-Steinberg. */
    internal fun monocrom(bmp: Bitmap, nuante: Boolean): Bitmap {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        // Luma is kept as Float so that the diffused error accumulates without rounding.
        val luma = FloatArray(px.size) { i -> (Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000f }
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val v = luma[i]
            val nou = if (v < 128f) 0f else 255f
            px[i] = if (nou == 0f) Color.BLACK else Color.WHITE
            if (!nuante) continue
            // The error goes only to pixels not yet visited: 7/16 right, 3/16 below left, 5/16
            // below, 1/16 below right. For example, v = 100 turns black with err 100, and the
            // right neighbour gains 43.75.
            val err = v - nou
            if (x + 1 < w) luma[i + 1] += err * 7 / 16
            if (y + 1 < h) {
                if (x > 0) luma[i + w - 1] += err * 3 / 16
                luma[i + w] += err * 5 / 16
                if (x + 1 < w) luma[i + w + 1] += err * 1 / 16
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        return bmp
    }

    /** Trimite bitmap-ul ca raster, in benzi de cate [BANDA] randuri. */
    private fun raster(o: ByteArrayOutputStream, bmp: Bitmap) {
        val w = bmp.width
        val h = bmp.height
        val bytes = (w + 7) / 8
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        var y = 0
        while (y < h) {
            val banda = minOf(BANDA, h - y)
            o.write(byteArrayOf(GS, 'v'.code.toByte(), '0'.code.toByte(), 0))
            o.write(byteArrayOf((bytes and 0xFF).toByte(), (bytes shr 8).toByte(), (banda and 0xFF).toByte(), (banda shr 8).toByte()))
            val d = ByteArray(bytes * banda)
            for (yy in 0 until banda) for (x in 0 until w) {
                val c = px[(y + yy) * w + x]
                val luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                // A dark pixel sets its bit, with the most significant bit leftmost. Padding bits
                // past w stay 0, which prints as white.
                if (luma < 128) d[yy * bytes + x / 8] = (d[yy * bytes + x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
            }
            o.write(d)
            y += banda
        }
        // The bitmap is freed here, so callers must not touch it after calling raster.
        bmp.recycle()
    }

    /**
     * Textul in octeti: ASCII tiparibil direct, diacriticele prin CP852 cand e
     * ceruta, altfel litera fara accent, iar restul '?'.
     */
    internal fun codificaText(s: String, d: Diacritice): ByteArray {
        val o = ByteArrayOutputStream(s.length)
        for (c0 in s) {
            // Replacements are applied before the ASCII check, so typographic quotes and dashes
            // print as plain ASCII in every mode.
            val c = INLOCUIRI[c0] ?: c0
            if (c.code in 32..126) {
                o.write(c.code)
                continue
            }
            if (d == Diacritice.CP852 && c in CP852) {
                o.write(CP852.getValue(c))
                continue
            }
            val fara = Normalizer.normalize("$c", Normalizer.Form.NFD).firstOrNull { it.code in 32..126 }
            o.write(fara?.code ?: '?'.code)
        }
        return o.toByteArray()
    }
}
