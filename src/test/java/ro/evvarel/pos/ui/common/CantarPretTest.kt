/*
 * Tests two sale-screen dialogs on their own: WeighDialog for weighed quantities and
 * InterogarePretDialog for price lookup and adding to the cart. Each test composes one dialog with
 * setContent, collects what its callbacks emit into a local list, then compares that list with the
 * expected sequence.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CantarPretTest {
    private val reguli = reguliCompose()
    /**
     * The chain is the JUnit rule, so the activity registration runs before the Compose rule
     * starts; rule is that same Compose rule, kept for driving the UI.
     */
    @get:Rule val chain = reguli.first
    private val rule = reguli.second

    @Test fun cantarireaTastataSiPreluata() {
        val kg = mutableListOf<Double>()
        rule.setContent { WeighDialog({}, { kg += it }) }
        rule.onNodeWithText("Cantitate (kg)").performTextInput("0")
        // A zero weight keeps Adaugă disabled; 1,25 with a comma is then read as 1.25.
        rule.onNodeWithText("Adaugă").assertIsNotEnabled()
        rule.onNodeWithText("Cantitate (kg)").performTextReplacement("1,25")
        rule.onNodeWithText("Adaugă").performClick()
        // Citirea simulată se stabilizează, apoi „Preia” o copiază în câmp.
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText("Preia de pe cantar").performClick()
        rule.onNodeWithText("Adaugă").performClick()
        // The dialog stays composed after each Adaugă, so the typed weight comes first and the
        // scale reading second.
        assertEquals(listOf(1.25, 0.734), kg)
    }

    @Test fun interogarePretCautaScaneazaSiAdauga() {
        val catalog = listOf(
            Product("p1", "Cafea mare", "bauturi", Money(1190), barcode = "5940001"),
            Product("p2", "Ceai verde", "bauturi", Money(800), code = "CV"),
        )
        val adaugate = mutableListOf<Pair<String, Qty>>()
        rule.setContent {
            InterogarePretDialog(catalog, listOf(Category("bauturi", "Băuturi")), PosConfig(), {}, { p, q -> adaugate += p.id to q })
        }
        // The search field is found by being editable, not by its label.
        val cautare = rule.onNode(hasSetTextAction())
        cautare.performTextInput("verde")
        rule.onNodeWithText("Ceai verde").performClick()
        rule.onNodeWithText("Băuturi", substring = true).assertExists()
        // One press raises the default quantity to Qty(2000); the scanned product below keeps
        // Qty.ONE.
        rule.onNodeWithContentDescription("Crește cantitatea").performClick()
        rule.onNodeWithText("Adaugă în coș").performClick()
        // Scanare: codul de bare exact alege produsul.
        rule.onNodeWithText("Înapoi la scanare").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("5940001")
        rule.onNodeWithContentDescription("Caută").performClick()
        rule.onNodeWithText("Cafea mare").assertExists()
        rule.onNodeWithText("Adaugă în coș").performClick()
        assertEquals(listOf("p2" to Qty(2000), "p1" to Qty.ONE), adaugate)
    }
}
