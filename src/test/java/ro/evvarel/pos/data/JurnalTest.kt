/*
 * Checks Jurnal, an event log stored as one JSON object per line in jurnal.jsonl. Events are
 * appended with scrie and read back newest first by citeste, optionally limited to a count.
 * totalZi gives the sale count and sum for one calendar day.
 */
package ro.evvarel.pos.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JurnalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun writesReadsNewestFirstAndTotalsTheDay() = runBlocking {
        val jurnal = Jurnal(context)
        val zi = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val azi = zi.parse("2026-03-10 12:00")!!.time
        val ieri = zi.parse("2026-03-09 12:00")!!.time
        jurnal.scrie(Eveniment(ieri, TipEveniment.VANZARE, "bon 1", 1000, 1))
        jurnal.scrie(Eveniment(azi, TipEveniment.VANZARE, "bon 2", 2550, 2))
        jurnal.scrie(Eveniment(azi + 1, TipEveniment.GOLIRE_BON, "golit"))
        jurnal.scrie(Eveniment(azi + 2, TipEveniment.VANZARE, "bon 3", 450, 3))
        // A corrupt line is skipped, not fatal.
        File(context.filesDir, "jurnal.jsonl").appendText("{nu e json\n")

        val toate = jurnal.citeste()
        // The emptying event has no receipt number, so it reads as 0. The corrupt line does not
        // appear.
        assertEquals(listOf(3, 0, 2, 1), toate.map { it.bon })
        assertEquals(TipEveniment.GOLIRE_BON, toate[1].tip)
        assertEquals(2, jurnal.citeste(2).size)
        // Only today's two sales count: 2550 + 450 = 3000. Yesterday's sale and the emptying event
        // are left out.
        assertEquals(2 to 3000L, jurnal.totalZi(java.util.Date(azi)))
    }
}
