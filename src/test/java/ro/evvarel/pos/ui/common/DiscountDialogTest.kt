/*
 * Drives DiscountDialog over three cart lines, one already at 10% and one linked to another by
 * parinteId, and logs each callback as text or as the Bacsis value received. The first test covers
 * per-line and whole-bill percentages and their removal. The second covers tips, either as a
 * percentage of a base or as a fixed sum.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.Product

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class DiscountDialogTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second
    private val linii = listOf(
        CartLine(1, Product("p1", "Cafea", "c", Money(1000)), Qty.ONE),
        CartLine(2, Product("p2", "Ceai", "c", Money(800)), Qty.ONE, discountProcent = 10.0),
        CartLine(3, Product("p3", "Zahăr", "c", Money(0)), Qty.ONE, parinteId = 1),
    )

    @Test fun procentPeBonPeLinieSiScoaterea() {
        val aplicate = mutableListOf<String>()
        rule.setContent {
            DiscountDialog(PosConfig(), linii, procentBon = 5.0, onDismiss = {},
                onDiscountBon = { aplicate += "bon $it" }, onDiscountLinie = { id, p -> aplicate += "linia $id $p" },
                onStergeToate = { aplicate += "toate" })
        }
        // Linia asociată nu se poate alege; implicit e aleasă ultima linie eligibilă.
        rule.onNodeWithText("Zahăr").assertDoesNotExist()
        // The default line is Ceai, id 2, so removing its discount sends linia 2 0.0;
        // performScrollTo brings the button into view first.
        rule.onNodeWithText("Scoate reducerea de pe linia aleasă").performScrollTo().performClick()
        rule.onNodeWithText("Cafea").performClick()
        // 12,5 typed with a comma arrives as 12.5 for Cafea, id 1.
        rule.onNodeWithText("Alt procent").performTextInput("12,5")
        rule.onNodeWithText("Aplică").performClick()
        // Tot bonul switches the target to the whole bill, so the 15% preset goes to
        // onDiscountBon.
        rule.onNodeWithText("Tot bonul").performClick()
        rule.onNodeWithText("15%").performClick()
        rule.onNodeWithText("Scoate reducerea de pe bon").performScrollTo().performClick()
        rule.onNodeWithText("Șterge toate reducerile").performClick()
        assertEquals(listOf("linia 2 0.0", "linia 1 12.5", "bon 15.0", "bon 0.0", "toate"), aplicate)
    }

    @Test fun bacsisProcentSiSuma() {
        val bacsisuri = mutableListOf<Bacsis?>()
        rule.setContent {
            DiscountDialog(PosConfig(bacsisActiv = true), linii, 0.0, {}, {}, { _, _ -> }, {},
                bacsis = Bacsis(5.0), bazaBacsis = Money(10000), onBacsis = { bacsisuri += it })
        }
        // Percentages apply to bazaBacsis 10000: 5% shows 5,00 lei and 10% shows 10,00 lei.
        rule.onNodeWithText("Bacșiș: 5% · 5,00 lei").performClick()
        rule.onNodeWithText("10% · 10,00 lei").performClick()
        // A fixed 7,5 lei becomes Bacsis(suma = Money(750)) instead of a percentage.
        rule.onNodeWithText("Altă sumă").performTextInput("7,5")
        rule.onNodeWithText("Aplică").performClick()
        rule.onNodeWithText("Scoate bacșișul").performClick()
        assertEquals(listOf(Bacsis(10.0), Bacsis(suma = Money(750)), null), bacsisuri)
    }
}
