/*
 * Runs the table flow with the default screen configuration against a stub network printer that
 * acts as both the kitchen printer and the bill printer. Before the view model starts, a print
 * configuration is saved in ImprimanteStore: one printer "k" on the stub's port, the "bucatarie"
 * department routed to it, and bill notes also sent to "k". The test picks a table, sends an item,
 * leaves and reopens the table, then prints the bill note. Each printed job is taken from the stub
 * and searched as text.
 */
package ro.evvarel.pos.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.stubs.PrinterServer
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Departament
import ro.evvarel.pos.tiparire.Imprimanta
import ro.evvarel.pos.tiparire.ImprimanteStore

/** Tables on a phone: choose, open, send to the kitchen printer stand-in, close, bill note. */
@RunWith(RobolectricTestRunner::class)
class MeseTelefonTest : PosScreenTestBase() {
    private val imprimanta = PrinterServer()
    @After fun stop() = imprimanta.close()

    /**
     * Takes the stub's next job and decodes it as ISO-8859-1, so each byte becomes exactly one
     * character. The !! fails the test if no job came back.
     */
    private fun text() = String(imprimanta.urmatoarea()!!, Charsets.ISO_8859_1)

    @Test fun masaDeschisaTrimisaInchisaSiNotaDePlata() {
        catalog()
        runBlocking {
            // Saved with runBlocking and before porneste, so the configuration is already stored
            // when the view model is created.
            ImprimanteStore(app).salveaza(ConfigTiparire(
                imprimante = listOf(Imprimanta("k", "Bucătărie", adresa = "127.0.0.1", port = imprimanta.port, caImagine = false)),
                departamente = listOf(Departament("bucatarie", "Bucătărie", "k")),
                imprimantaNota = "k",
            ))
        }
        val vm = porneste(PosConfig(tablesEnabled = true, kitchenSendEnabled = true))
        rule.onNodeWithText("Libere").assertExists()
        // Matches "3" only on clickable nodes, so the table tile is chosen and other text showing
        // "3" is skipped.
        rule.onNode(hasText("3") and hasClickAction()).performClick()
        rule.onNodeWithText("Masa 3").assertExists()
        rule.onNodeWithText("Espresso").performClick()
        rule.onNodeWithText("Trimite 1").performClick()
        assertTrue(text().contains("Espresso"))
        // Back to the tables: the order stays on table 3, which now counts as occupied.
        rule.onNodeWithText("Înapoi la mese").performClick()
        // Going back leaves no table open, but the order keeps its lines: reopening table 3 brings
        // Espresso back.
        assertNull(vm.ui.value.masaDeschisa)
        rule.onNode(hasText("3") and hasClickAction()).performClick()
        assertEquals(listOf("Espresso"), vm.ui.value.lines.map { it.product.name })
        rule.onNodeWithText("1 articol").performClick()
        rule.onNodeWithText("Nota de plată").performClick()
        assertTrue(text().contains("Masa 3"))
        // After the bill note, the one order for the table is in the TO_PAY state.
        assertEquals(OrderState.TO_PAY, vm.ui.value.orders.single().state)
    }
}
