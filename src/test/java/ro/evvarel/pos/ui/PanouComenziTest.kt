/*
 * Runs the tablet orders-board layout against a stub kitchen printer and drives the saved table
 * plan with a raw touch, as a user would. The order for table 3 is set up through view model
 * calls: open the table, add Latte, close the table. The test then taps the table on the plan,
 * checks which order is selected, sends the order to the kitchen and prints the bill note, reading
 * back each printed ticket. Finally it checks that the split-bill button appears only after its
 * setting is turned on, and then exactly once.
 */
package ro.evvarel.pos.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.stubs.PrinterServer
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Departament
import ro.evvarel.pos.tiparire.Imprimanta

/** Tables on the tablet's orders board: the saved table plan, touched as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PanouComenziTest : PosScreenTestBase() {
    private val bucatarie = PrinterServer()
    @After fun stop() = bucatarie.close()

    /**
     * Polls the stub with urmatoarea(0) until a job arrives, then decodes it one byte per
     * character. asteapta supplies the timeout, so the !! only runs once a job exists.
     */
    private fun bilet(): String {
        var b: ByteArray? = null
        asteapta { b = bucatarie.urmatoarea(0); b != null }
        return String(b!!, Charsets.ISO_8859_1)
    }

    @Test fun tableSelectedOnThePlanSentToKitchenAndBillNotePrinted() {
        catalog()
        val vm = porneste(PosConfig(layout = PosLayout.ORDERS_BOARD))
        val imp = Imprimanta("k", "Bucătărie", adresa = "127.0.0.1", port = bucatarie.port, caImagine = false)
        // Saved through the view model this time. The wait below makes sure the view model's
        // tiparire state lists the printer before anything is sent.
        vm.salveazaTiparire(ConfigTiparire(imprimante = listOf(imp), departamente = listOf(Departament("bucatarie", "Bucătărie", "k")), imprimantaNota = "k"))
        asteapta { vm.tiparire.value.imprimante.isNotEmpty() }
        // An order taken at table 3 (as the waiter's phone does), then the board.
        val masa3 = vm.ui.value.planSala.zone[0].mese.first { it.numar == 3 }
        vm.deschideMasa(masa3)
        vm.addProduct(vm.ui.value.catalog.first { it.name == "Latte" })
        vm.inchideMasa()

        // Table 3 is drawn at (602, 336) on this screen.
        rule.onRoot().performTouchInput { click(Offset(602f, 336f)) }
        // The touch at the pixel offset bypasses semantics, so this waits for idle before reading
        // the selection.
        rule.waitForIdle()
        // The order selected from the plan has the id "masa-3".
        assertEquals("masa-3", vm.ui.value.selectedOrderId)
        rule.onNodeWithText("Masa 3").assertExists()
        rule.onNodeWithText("TRIMITE").performClick()
        // The kitchen ticket lists the item as quantity, "x", then name.
        assertTrue(bilet().contains("1 x Latte"))
        rule.onNodeWithText("NOTĂ").performClick()
        assertTrue(bilet().contains("NOTA DE PLATA"))
        // Splitting the bill is offered once, and only with its setting on.
        rule.onAllNodesWithText("DIVIDE").assertCountEquals(0)
        // Turns on splitBillEnabled through updateConfig. The new config flows into the composed
        // screen, which is why the next line waits for DIVIDE instead of asserting at once.
        vm.updateConfig { it.copy(splitBillEnabled = true) }
        asteapta { rule.onAllNodesWithText("DIVIDE").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("DIVIDE").assertCountEquals(1)
    }
}
