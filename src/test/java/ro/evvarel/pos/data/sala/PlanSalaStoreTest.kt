/*
 * Checks how PlanSalaStore saves the dining-room plan as JSON. A saved plan loads back equal in a
 * new store, and an unreadable file leaves the current plan unchanged. Bad fields are repaired and
 * unknown objects dropped.
 */
package ro.evvarel.pos.data.sala

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanSalaStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun planIsSavedAndLoadedBack() = runBlocking {
        val plan = PlanSala.implicit()
        // The starting plan's next free table number is 28.
        assertEquals(28, plan.urmatorulNumar())
        val sala = plan.zone[0]
        val mutat = plan.copy(zone = listOf(sala.copy(obiecte = sala.obiecte + ObiectSala("m9", FelObiect.MASA,
            10, 20, 90, 90, rot = 90, forma = FormaMasa.ROTUNDA, numar = 1, scaune = 3)), plan.zone[1]))
        // The added round table takes number 1, which the starting plan already uses, so 1 is
        // reported as a duplicate.
        assertEquals(setOf(1), mutat.numereDuplicate())
        PlanSalaStore(context).salveaza(mutat)

        val citit = PlanSalaStore(context).apply { incarca() }.plan.value
        assertEquals(mutat, citit)
    }

    @Test fun unreadableFileKeepsCurrentPlanAndBadObjectsAreSkipped() = runBlocking {
        val fisier = File(context.filesDir, "plan-sala.json")
        fisier.writeText("{nu e json")
        val store = PlanSalaStore(context)
        val inainte = store.plan.value
        store.incarca()
        assertEquals(inainte, store.plan.value)

        fisier.writeText("""{"zone":[{"id":"","nume":"","obiecte":[
            {"fel":"MASA","numar":4,"w":2,"rot":-90,"forma":"NU_EXISTA"},{"fel":"ROBOT"}]}]}""")
        store.incarca()
        val zona = store.plan.value.zone.single()
        assertEquals("Zonă", zona.nume)
        val masa = zona.obiecte.single()
        // Width 2 comes back as 4, a missing height as 80, -90° as 270° and the unknown shape as
        // PATRATA. The ROBOT object is dropped and the blank zone name becomes Zonă.
        assertEquals(listOf(4, 80, 270), listOf(masa.w, masa.h, masa.rot))
        assertEquals(FormaMasa.PATRATA, masa.forma)
        // A file with no zones gives the starting plan.
        assertEquals(2, PlanSala.dinJson(JSONObject("""{"zone":[]}""")).zone.size)
    }
}
