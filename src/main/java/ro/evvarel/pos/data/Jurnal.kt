package ro.evvarel.pos.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Jurnalul evenimentelor — fişier JSON-lines (`jurnal.jsonl`) în directorul
 * de fişiere al aplicaţiei.
 *
 * Format: o linie JSON pe eveniment ("la" ms, "tip", "desc", "suma" minori,
 * "bon").
 */
class Jurnal(context: Context) {

    private val fisier = File(context.applicationContext.filesDir, "jurnal.jsonl")

    /** Scrie un eveniment. Best-effort: erorile se ignoră. */
    suspend fun scrie(eveniment: Eveniment): Unit = withContext(Dispatchers.IO) {
        runCatching {
            val o = JSONObject()
            o.put("la", eveniment.laMs)
            o.put("tip", eveniment.tip.name)
            o.put("desc", eveniment.descriere)
            o.put("suma", eveniment.sumaMinor)
            o.put("bon", eveniment.bon)
            // The trailing newline keeps one JSON object per line.
            fisier.appendText(o.toString() + "\n")
            // Peste ~4 MB pe disc, fişierul se taie.
            if (fisier.length() > 4_000_000L) taie()
        }
    }

    /** Citeşte cele mai noi evenimente (cel mult [cate]), cu cele mai recente
     *  primul. Defensiv: liniile corupte se sar. */
    suspend fun citeste(cate: Int = 300): List<Eveniment> = withContext(Dispatchers.IO) {
        if (!fisier.exists()) return@withContext emptyList()
        runCatching {
            fisier.readLines()
                .asReversed() // scrieri mai noi primul
                .asSequence()
                .mapNotNull { parseaza(it) }
                .take(cate)
                .toList()
        }.getOrElse { emptyList() }
    }

    /** Numărul şi totalul vânzărilor pentru [zi]. */
    suspend fun totalZi(zi: Date = Date()): Pair<Int, Long> = withContext(Dispatchers.IO) {
        // Locale.US keeps the digits fixed; the device's default time zone decides where a day
        // starts.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val azi = df.format(zi)
        // Only the newest MAXIM events are scanned, so sales beyond that window are not counted in
        // the total.
        citeste(MAXIM)
            .filter { it.tip == TipEveniment.VANZARE && df.format(Date(it.laMs)) == azi }
            .let { v -> v.size to v.sumOf { it.sumaMinor } }
    }

    /**
     * Only la and a valid tip name are required; any parse failure skips the line.
     */
    private fun parseaza(linie: String): Eveniment? = runCatching {
        val o = JSONObject(linie)
        Eveniment(
            laMs = o.getLong("la"),
            tip = TipEveniment.valueOf(o.getString("tip")),
            descriere = o.optString("desc"),
            sumaMinor = o.optLong("suma"),
            bon = o.optInt("bon"),
        )
    }.getOrNull()

    /** Rescrie fişierul păstrând doar ultimele 10.000 de linii, printr-un
     *  fişier temporar. Erorile se ignoră. */
    private fun taie() {
        runCatching {
            // Trimming keeps 10,000 lines, below the 20,000 that totalZi reads.
            val linii = fisier.readLines().takeLast(10_000)
            val tmp = File(fisier.parentFile, "jurnal.tmp")
            tmp.writeText(linii.joinToString("\n", postfix = "\n"))
            // The journal is replaced only once the trimmed copy is fully written.
            tmp.renameTo(fisier)
        }
    }

    private companion object {
        /** Câte evenimente citeşte [totalZi]. */
        const val MAXIM = 20_000
    }
}
