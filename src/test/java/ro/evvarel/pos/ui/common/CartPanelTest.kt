/*
 * Renders CartPanel with two lines, a main pizza and a sauce tied to it by parinteId, and records
 * each quantity, delete and note callback as a text entry in actiuni. linii and stergere are
 * Compose state, so changing them recomposes the panel. stergere switches delete mode on, and
 * onObservatie writes the note back into the line so later long presses see it.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Product

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CartPanelTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second

    @Test fun cantitateStergereSiObservatie() {
        val linii = mutableStateOf(listOf(
            CartLine(1, Product("p1", "Pizza", "c", Money(3000)), Qty.ofBucati(2), note = "Picant"),
            CartLine(2, Product("p2", "Sos", "c", Money(500)), Qty.ONE, parinteId = 1),
        ))
        // 6500 is two pizzas at 3000 plus one sauce at 500.
        val total = Money(6500)
        val actiuni = mutableListOf<String>()
        val stergere = mutableStateOf(false)
        rule.setContent {
            CartPanel("Bon 1", "Masa 4", linii.value, CartTotals(total, Money.ZERO, Money.ZERO, vat = Money(1000), total = total),
                PosConfig(), onQtyChange = { id, d -> actiuni += "qty $id $d" }, modStergere = stergere.value,
                onStergeLinia = { actiuni += "sterge $it" }, onObservatie = { id, n ->
                    actiuni += "nota $id $n"
                    linii.value = linii.value.map { if (it.id == id) it.copy(note = n) else it }
                })
        }
        rule.onNodeWithText("› Picant").assertExists()
        // The linked line's label carries its price, 500 formatted as 5,00 lei.
        rule.onNodeWithText("adăugat automat · 5,00 lei").assertExists()
        // Linia asociată nu are butoane de cantitate: câte unul pe pagină.
        rule.onAllNodesWithContentDescription("Adaugă").assertCountEquals(1)
        rule.onNodeWithContentDescription("Adaugă").performClick()
        // Each press reports the line id and a delta of 1 or -1; the lines themselves stay as they
        // are, since onQtyChange only records.
        rule.onNodeWithContentDescription("Scade").performClick()
        stergere.value = true
        // In delete mode the linked sauce gets no delete button; only the pizza does.
        rule.onNodeWithContentDescription("Șterge Sos").assertDoesNotExist()
        rule.onNodeWithContentDescription("Șterge Pizza").performClick()
        // Apăsare lungă: observația liniei; o observație rapidă se adaugă după cea existentă.
        rule.onNodeWithText("Pizza").performTouchInput { longClick() }
        rule.onNodeWithText("Urgent").performClick()
        // Saving sends Picant, Urgent: the quick note is joined to the old one with a comma and a
        // space.
        rule.onNodeWithText("Salvează").performClick()
        rule.onNodeWithText("Pizza").performTouchInput { longClick() }
        // Șterge in the note dialog clears the note, which is reported as null.
        rule.onNodeWithText("Șterge").performClick()
        assertEquals(listOf("qty 1 1", "qty 1 -1", "sterge 1", "nota 1 Picant, Urgent", "nota 1 null"), actiuni)
        // The line now has no note, so the next long press offers none to delete.
        rule.onNodeWithText("Pizza").performTouchInput { longClick() }
        rule.onNodeWithText("Salvează").assertExists()
        rule.onNodeWithText("Șterge").assertDoesNotExist()
    }
}
