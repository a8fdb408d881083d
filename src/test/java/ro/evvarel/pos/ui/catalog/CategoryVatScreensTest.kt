/*
 * Tests the category and VAT-rate editors on a tall 600 by 1800 dp screen. Rows are seeded
 * straight into the catalogue before CategoriesRoute or VatRoute is composed with the shared view
 * model. Each test opens an editor, fills it through its fields, saves, and then waits both for
 * the stored rows to change and for the view model's edited item to return to null. Together they
 * cover the category tree, colours, the favourite limit, position and department, refused and
 * allowed deletes, duplicate rates, and renaming a rate on the products that use it.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.ui.common.CULORI_CATEGORII

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1800dp")
class CategoryVatScreensTest : CatalogTestBase() {
    /**
     * Runs initial before composing, so seeded rows already exist when the route first loads.
     */
    private fun ruteCategorii(initial: () -> Unit = {}) { initial(); arata { CategoriesRoute(vm) {} } }
    private fun ruteCote() = arata { VatRoute(vm) {} }
    /** Clicks [text] once it is shown; the form opens when the view model has loaded its context. */
    private fun deschide(text: String) {
        // Keeps retrying the click until a node with the text exists. It then waits for either
        // editor to open, because the form appears only after the view model has loaded its
        // context.
        asteapta { runCatching { rule.onAllNodesWithText(text).onFirst().performClick() }.isSuccess }
        asteapta { vm.categorieEditata.value != null || vm.cotaEditata.value != null }
    }
    private fun categorieNoua() { rule.onNodeWithContentDescription("Categorie nouă").performClick(); asteapta { vm.categorieEditata.value != null } }
    /**
     * Saves through the form's button, then waits for the caller's condition on the stored rows.
     */
    private fun salveazaSiAsteapta(cond: () -> Boolean) { rule.onNodeWithText("Salvează").performClick(); asteapta(cond) }

    @Test fun arboreSiSubcategorieNoua() {
        // Băuturi has pozitiePos 2 and Alimente has 1, so Alimente comes first in the tree even
        // though it is saved second.
        val bauturi = salveaza(CategorieRow(nume = "Băuturi", pozitiePos = 2))
        salveaza(CategorieRow(nume = "Alimente", pozitiePos = 1))
        ruteCategorii()
        categorieNoua()
        rule.onNodeWithText("Nume").performTextInput("Calde")
        // Tapping Băuturi in the new-category form makes it the parent, and the assertion below
        // checks idParinte against the id that salveaza returned.
        deschide("Băuturi")
        salveazaSiAsteapta { categorii().size == 3 && vm.categorieEditata.value == null }
        assertEquals(bauturi, categorii().single { it.nume == "Calde" }.idParinte)
        // The list follows the tree: each parent just before its children.
        asteapta { vm.arboreCategorii.value.map { it.rand.nume to it.nivel } == listOf("Alimente" to 0, "Băuturi" to 0, "Calde" to 1) }
        rule.onNodeWithText("Calde").assertExists()
    }

    @Test fun culoareDinPaletaSiProprie() {
        ruteCategorii { salveaza(CategorieRow(nume = "Băuturi")) }
        deschide("Băuturi")
        // The palette dots carry no label: the first clickable node without text or description.
        rule.onAllNodes(hasClickAction() and !isToggleable() and SemanticsMatcher("fără etichetă") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config
        }).onFirst().performClick()
        rule.onNodeWithContentDescription("Aleasă").assertExists()
        salveazaSiAsteapta { categorii().single().culoare == CULORI_CATEGORII[0] }
        deschide("Băuturi")
        rule.onNodeWithContentDescription("Altă culoare").performClick()
        // The five-digit value is shown upper-cased as "#12AB3", and the field is then found by
        // that text. The six-digit value is also stored upper-cased, as "#12AB34".
        rule.onNodeWithText("Hex").performTextReplacement("#12ab3")
        rule.onNodeWithText("#12AB3").performTextReplacement("#12ab34")
        rule.onNodeWithText("Alege").performClick()
        salveazaSiAsteapta { categorii().single().culoare == "#12AB34" }
    }

    @Test fun favoritaCelMultCinci() {
        // Five favourites exist before the form opens, so the new category is already at the
        // limit.
        ruteCategorii { (1..5).forEach { salveaza(CategorieRow(nume = "Fav$it", favorita = true)) } }
        categorieNoua()
        rule.onNodeWithText("Nume").performTextInput("A șasea")
        rule.onNodeWithText("Mai sunt 5 categorii favorite.").assertExists()
        // The favourite toggle is turned on, yet the row is saved with favorita false.
        rule.onNode(isToggleable()).performClick()
        // A sixth favourite is saved without the mark; one of the five keeps it when saved again.
        salveazaSiAsteapta { categorii().size == 6 && vm.categorieEditata.value == null }
        assertFalse(categorii().single { it.nume == "A șasea" }.favorita)
        deschide("Fav1")
        // Saving an existing favourite unchanged keeps the count at exactly 5.
        salveazaSiAsteapta { vm.categorieEditata.value == null }
        assertEquals(5, categorii().count { it.favorita })
    }

    @Test fun pozitieSiDepartament() {
        ruteCategorii { salveaza(CategorieRow(nume = "Băuturi")) }
        deschide("Băuturi")
        rule.onNodeWithText("Poziție POS").performTextReplacement("3")
        rule.onNodeWithText("Departament").performTextReplacement("2")
        // Both fields are typed as text and stored as the numbers 3 and 2.
        salveazaSiAsteapta { categorii().single().let { it.pozitiePos == 3 && it.departament == 2 } }
    }

    @Test fun stergereaCategoriei() {
        ruteCategorii {
            val bauturi = salveaza(CategorieRow(nume = "Băuturi"))
            salveaza(CategorieRow(nume = "Calde", idParinte = bauturi))
            salveaza(CategorieRow(nume = "Dulciuri")).also { salveaza(ProdusRow(nume = "Ciocolată", idCategorie = it)) }
        }
        // With subcategories the delete stays refused.
        deschide("Băuturi")
        rule.onNodeWithContentDescription("Șterge").performClick()
        // Băuturi has the subcategory Calde, so the dialog's confirm button stays disabled.
        rule.onNodeWithText("Șterge").assertIsNotEnabled()
        rule.onNodeWithText("Anulează").performClick()
        rule.onNodeWithContentDescription("Înapoi").performClick()
        deschide("Dulciuri")
        rule.onNodeWithContentDescription("Șterge").performClick()
        // The dialog counts the products in the category. After the delete, Ciocolată stays in the
        // catalogue with idCategorie 0L.
        rule.onNodeWithText("Cele 1 produse din ea rămân în catalog, dar fără categorie. Le poți reatribui oricând din lista de produse.").assertExists()
        rule.onNodeWithText("Șterge").performClick()
        asteapta { categorii().none { it.nume == "Dulciuri" } && vm.categorieEditata.value == null }
        assertEquals(0L, produse().single().idCategorie)
    }

    @Test fun cotaNouaSiDuplicatRefuzat() {
        ruteCote()
        // The label is looked up in the unmerged tree because the merged tree combines it with its
        // button.
        rule.onNodeWithText("Cotă nouă", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Cotă").performTextInput("24%")
        salveazaSiAsteapta { cote().any { it.tva == "24%" } && vm.cotaEditata.value == null }
        rule.onNodeWithText("Cotă nouă", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Cotă").performTextInput("19%")
        rule.onNodeWithText("Salvează").performClick()
        // A second 19% is refused: the duplicat flag is set, the message is shown, Save is
        // disabled, and the catalogue still has only one 19% row.
        asteapta { vm.contextCota.value.duplicat }
        rule.onNodeWithText("Cota „19%” există deja.").assertExists()
        rule.onNodeWithText("Salvează").assertIsNotEnabled()
        assertEquals(1, cote().count { it.tva == "19%" })
        // Once the text changes, the flag no longer holds it back.
        rule.onNodeWithText("19%").performTextReplacement("25%")
        // Changing the text to 25% lets the same form save.
        salveazaSiAsteapta { cote().any { it.tva == "25%" } && vm.cotaEditata.value == null }
    }

    @Test fun editareaRedenumesteCotaPeProduse() {
        salveaza(ProdusRow(nume = "Cafea", cotaTva = "19%"))
        ruteCote()
        deschide("19%")
        // The usage count loads after the form opens, so this retries until the text appears.
        asteapta { runCatching { rule.onNodeWithText("Folosită de 1 produse.").assertExists() }.isSuccess }
        rule.onNodeWithText("19%").performTextReplacement("24%")
        salveazaSiAsteapta { produse().single().cotaTva == "24%" && vm.cotaEditata.value == null }
        // Renaming the rate also updates the product's cotaTva, and exactly one rate row, with id
        // 5, carries 24%.
        assertEquals(listOf(5L), cote().filter { it.tva == "24%" }.map { it.id })
    }

    @Test fun stergereaCotei() {
        salveaza(ProdusRow(nume = "Cafea", cotaTva = "19%"))
        ruteCote()
        // A rate still used by a product is not deleted.
        deschide("19%")
        // Waits until the context counts the one product that uses 19%; until then the delete
        // guard could not yet reflect it.
        asteapta { vm.contextCota.value.produseCareOFolosesc == 1 }
        rule.onNodeWithContentDescription("Șterge").performClick()
        rule.onNodeWithText("Șterge").assertIsNotEnabled()
        rule.onNodeWithText("Anulează").performClick()
        rule.onNodeWithContentDescription("Înapoi").performClick()
        // 5% is not used by any product, so its delete is allowed and removes only that row.
        deschide("5%")
        rule.onNodeWithContentDescription("Șterge").performClick()
        rule.onNodeWithText("Cota nu e folosită de niciun produs.").assertExists()
        rule.onNodeWithText("Șterge").performClick()
        asteapta { cote().none { it.tva == "5%" } && vm.cotaEditata.value == null }
        assertEquals(1, cote().count { it.tva == "19%" })
    }
}
