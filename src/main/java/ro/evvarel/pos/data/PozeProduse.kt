package ro.evvarel.pos.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID
import kotlin.math.max

/**
 * Poze de produs salvate local.
 */
object PozeProduse {
    private const val FOLDER = "poze"
    const val LATURA_MAXIMA = 256
    private const val CALITATE = 85

    private const val CACHE_MAXIM = 32
    /**
     * The true flag orders entries by access, so the least recently used entry is dropped past 32.
     * The map is not thread-safe, so every access locks on it.
     */
    private val cache = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) =
            size > CACHE_MAXIM
    }

    fun folder(context: Context): File =
        File(context.filesDir, FOLDER).apply { if (!exists()) mkdirs() }

    /** Fişierul real pentru un nume salvat anterior (sau null dacă a dispărut). */
    fun fisier(context: Context, nume: String?): File? {
        val n = nume?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // un nume de fişier, nu o cale: nimic ieşit din folder
        val sigur = File(n).name
        return File(folder(context), sigur).takeIf { it.isFile }
    }

    /** Bitmap micşorat pentru o cheie cunoscută (cache LRU), sau null. */
    fun bitmap(context: Context, nume: String?): Bitmap? {
        val f = fisier(context, nume) ?: return null
        synchronized(cache) { cache[f.name] }?.let { return it }
        // RGB_565 uses half the memory of ARGB_8888 but drops transparency.
        val opt = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
        val b = BitmapFactory.decodeFile(f.path, opt) ?: return null
        synchronized(cache) { cache[f.name] = b }
        return b
    }

    /**
     * Din galerie: Uri content:// → bitmap micşorat (latura maxim
     * [LATURA_MAXIMA], decode cu inSampleSize — fără bitmap full-size în RAM),
     * salvat JPEG cu cheie nouă. Returnează cheia, sau null dacă imaginea nu s-a
     * putut citi/decoda.
     */
    @Throws(FileNotFoundException::class)
    fun importa(context: Context, uri: Uri): String? {
        // The first pass reads only the dimensions. The stream is used up, so the decode opens it
        // again.
        val limite = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { o -> BitmapFactory.decodeStream(it, null, o) } }
            ?: return null
        val opt = BitmapFactory.Options().apply {
            inSampleSize = pas(limite.outWidth, limite.outHeight)
        }
        val brut = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opt) }
            ?: return null
        return scrie(context, micsoreaza(brut), null)
    }

    /**
     * Flux brut de imagine → acelaşi pipeline de micşorare şi salvare folosit
     * de galerie. [numeSugerat] dă numele fişierului salvat; altfel se
     * generează o cheie nouă.
     */
    fun importa(
        context: Context,
        flux: InputStream,
        numeSugerat: String? = null,
    ): String? {
        val brut = BitmapFactory.decodeStream(flux) ?: return null
        return scrie(context, micsoreaza(brut), numeSugerat)
    }

    fun sterge(context: Context, nume: String?) {
        val f = fisier(context, nume) ?: return
        synchronized(cache) { cache.remove(f.name) }
        f.delete()
    }

    fun toate(context: Context): List<File> =
        folder(context).listFiles()?.filter { it.isFile } ?: emptyList()

    // --- privat ---

    private fun scrie(context: Context, bitmap: Bitmap, numeSugerat: String?): String? {
        // Reduced to a bare file name, the same way as fisier.
        val nume = numeSugerat?.let { File(it).name }?.takeIf { it.isNotBlank() }
            ?: "${UUID.randomUUID()}.jpg"
        val f = File(folder(context), nume)
        return try {
            f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, CALITATE, it) }
            // The returned key maps straight to the already downscaled bitmap, so the next
            // bitmap() skips decoding.
            synchronized(cache) { cache[nume] = bitmap }
            nume
        } catch (e: Throwable) {
            null
        }
    }

    private fun pas(latime: Int, inaltime: Int): Int {
        var s = 1
        var cat = max(latime, inaltime)
        // Example: a 4000 px side halves to 2000, 1000, then 500 and stops, because 250 < 256. s =
        // 8, and the final scale then shrinks 500 to 256.
        while (cat / 2 >= LATURA_MAXIMA) { cat /= 2; s *= 2 }
        return s
    }

    private fun micsoreaza(bitmap: Bitmap): Bitmap {
        val cat = max(bitmap.width, bitmap.height)
        if (cat <= LATURA_MAXIMA) return bitmap
        // Keeps the aspect ratio: 500x300 becomes 256x153. coerceAtLeast(1) avoids a zero size for
        // very thin images.
        val f = LATURA_MAXIMA.toFloat() / cat
        return Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * f).toInt().coerceAtLeast(1), (bitmap.height * f).toInt().coerceAtLeast(1), true,
        )
    }
}
