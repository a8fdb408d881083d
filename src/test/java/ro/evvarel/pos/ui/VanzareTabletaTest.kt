/*
 * Runs the classic product grid on a landscape tablet and drives it only through on-screen
 * controls. The tests cover search and category filters, quantity stepping and barcode entry,
 * password-guarded deletion, parked receipts, discount and tip, operator logout, and price query
 * with weighing. Each test checks the result either through what the screen shows or through
 * bon(), the cart as name and formatted quantity pairs read from the view model.
 */
package ro.evvarel.pos.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.PosViewModel
import ro.evvarel.pos.config.OperatorPos
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig

/** The classic grid on a tablet, driven through its controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class VanzareTabletaTest : PosScreenTestBase() {
    /**
     * Formats each quantity through Qty.format, so tests compare text such as "3" or "0,50"
     * instead of numbers.
     */
    private fun PosViewModel.bon() = ui.value.lines.map { it.product.name to it.qty.format() }
    /**
     * Checks all three seeded products. A product must be on screen exactly when it is one of
     * nume, and the assertion message names the product that failed.
     */
    private fun vizibile(vararg nume: String) = listOf("Espresso", "Latte", "Croissant").forEach {
        rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty().let { e -> assertEquals(it, it in nume, e) }
    }
    /**
     * The grid's search field. onNode fails the action if more than one text field is on screen,
     * which is why the price-query test selects its field with onLast instead.
     */
    private fun cauta() = rule.onNode(hasSetTextAction())

    @Test fun catalogCautareCategorieSiFavorite() {
        catalog(); porneste(PosConfig())
        vizibile("Espresso", "Latte", "Croissant")
        // Lower-case "latte" still finds Latte, so the search ignores case.
        cauta().performTextInput("latte")
        vizibile("Latte")
        // The query is cleared first; otherwise the category filter would apply on top of the
        // search.
        cauta().performTextReplacement("")
        rule.onNodeWithText("Patiserie").performClick()
        vizibile("Croissant")
        // The favourites rail comes first, before the category chip of the same name.
        rule.onAllNodesWithText("Cafea").onFirst().performClick()
        vizibile("Espresso", "Latte")
    }

    @Test fun adaugaPrinAtingereCuCantitateSiPrinCod() {
        catalog(); val vm = porneste(PosConfig())
        // The stepper is raised from 1 to 2 before the tap, so Espresso enters the cart as 2.
        // Scanning its barcode then adds 1 to the same line: 2 + 1 = 3.
        rule.onNodeWithContentDescription("Crește cantitatea").performClick()
        rule.onNodeWithText("Espresso").performClick()
        cauta().performTextInput("5940001")
        rule.onNodeWithContentDescription("Caută").performClick()
        assertEquals(listOf("Espresso" to "3"), vm.bon())
        // Replaces the query with a code that no seeded product has, so the search button shows
        // the not-found message instead of adding anything.
        cauta().performTextReplacement("000")
        rule.onNodeWithContentDescription("Caută").performClick()
        rule.onNodeWithText("Codul 000 nu există în catalog și nu poate fi adăugat la bon.").assertExists()
    }

    @Test fun cantitateStergereCuParolaGolireSiBonuriParcate() {
        catalog()
        val vm = porneste(PosConfig(deletePasswordEnabled = true, deletePasswordHash = Parole.cripteaza("1234")))
        rule.onNodeWithText("Espresso").performClick()
        rule.onNodeWithText("Latte").performClick()
        // Adaugă on the first line raises Espresso to 2. Scade on the last line takes Latte from 1
        // to 0, which removes it, leaving only Espresso at 2.
        rule.onAllNodesWithContentDescription("Adaugă").onFirst().performClick()
        rule.onAllNodesWithContentDescription("Scade").onLast().performClick()
        assertEquals(listOf("Espresso" to "2"), vm.bon())
        rule.onNodeWithText("Croissant").performClick()
        // Delete mode, then one line out behind the delete password.
        rule.onNodeWithText("🗑").performClick()
        rule.onNodeWithText("Șterge produse").performClick()
        rule.onNodeWithContentDescription("Șterge Croissant").performClick()
        // A wrong password shows an error and leaves Croissant in the cart. Only the hash of
        // "1234" matches.
        rule.onNodeWithText("Parolă").performTextInput("1111")
        rule.onNodeWithText("Deblochează").performClick()
        rule.onNodeWithText("Parolă greșită.").assertExists()
        rule.onNodeWithText("Parolă").performTextReplacement("1234")
        rule.onNodeWithText("Deblochează").performClick()
        assertEquals(listOf("Espresso" to "2"), vm.bon())
        rule.onNodeWithText("Gata").performClick()
        // Bon 2 is parked while bon 1 waits, then bon 1 comes back.
        rule.onNode(hasText("2") and hasClickAction()).performClick()
        rule.onNodeWithText("Croissant").performClick()
        assertEquals(listOf("Croissant" to "1"), vm.bon())
        rule.onNode(hasText("1") and hasClickAction()).performClick()
        assertEquals(listOf("Espresso" to "2"), vm.bon())
        // Clearing the whole bon asks for the password too.
        rule.onNodeWithText("🗑").performClick()
        // Clearing the whole list goes through the same password dialog as deleting one line.
        rule.onNodeWithText("Șterge toată lista").performClick()
        rule.onNodeWithText("Parolă").performTextInput("1234")
        rule.onNodeWithText("Deblochează").performClick()
        assertEquals(emptyList<Pair<String, String>>(), vm.bon())
    }

    @Test fun discountPeBonSiBacsis() {
        catalog(); val vm = porneste(PosConfig(bacsisActiv = true))
        rule.onNodeWithText("Latte").performClick()
        // The "%" menu offers both the whole-receipt discount and the tip. The view model stores
        // 10.0 exactly, as a percentage.
        rule.onNodeWithText("%").performClick()
        rule.onNodeWithText("Tot bonul").performClick()
        rule.onNodeWithText("10%").performClick()
        assertEquals(10.0, vm.ui.value.manualDiscountPercent, 0.0)
        rule.onNodeWithText("%").performClick()
        rule.onNodeWithText("Bacșiș").performClick()
        rule.onNodeWithText("Altă sumă").performTextInput("2")
        rule.onNodeWithText("Aplică").performClick()
        // Waits for the total to recompose: 12,00 − 1,20 = 10,80, plus a 2,00 tip = 12,80.
        rule.waitForIdle()
        // 12,00 − 10% + 2,00 bacșiș.
        rule.onNodeWithText("12,80 lei").assertExists()
    }

    @Test fun deconectareaOperatorului() {
        catalog()
        val vm = porneste(PosConfig(operatori = listOf(OperatorPos("Ana Pop"))))
        // Logs the operator in with an empty password, so the rail shows the name's initials "AP".
        vm.login("Ana Pop", "")
        rule.onNodeWithText("AP").performClick()
        rule.onNodeWithText("Deconectează").performClick()
        assertNull(vm.ui.value.operator)
        // The initials on the rail open the same dialog over the reports.
        vm.login("Ana Pop", "")
        // The second logout is run from the reports screen, so it checks the initials button there
        // as well.
        rule.onNodeWithText("Rapoarte").performClick()
        rule.onNodeWithText("AP").performClick()
        rule.onNodeWithText("Deconectează").performClick()
        assertNull(vm.ui.value.operator)
    }

    @Test fun interogarePretSiCantarire() {
        catalog(); val vm = porneste(PosConfig())
        // "⊘" opens the price query. Its text field and its result are the last matching nodes,
        // because the grid's own field and product tile come earlier in the tree.
        rule.onNodeWithText("⊘").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("crois")
        rule.onAllNodesWithText("Croissant").onLast().performClick()
        rule.onNodeWithText("Adaugă în coș").performClick()
        rule.onNodeWithContentDescription("Cântărește").performClick()
        // The weight is typed with a decimal comma. It applies to the next product tapped, Latte,
        // which is shown as "0,50", while Croissant from the price query stays at 1.
        rule.onNodeWithText("Cantitate (kg)").performTextInput("0,5")
        rule.onNodeWithText("Adaugă").performClick()
        rule.onNodeWithText("Latte").performClick()
        assertEquals(listOf("Croissant" to "1", "Latte" to "0,50"), vm.bon())
    }
}
