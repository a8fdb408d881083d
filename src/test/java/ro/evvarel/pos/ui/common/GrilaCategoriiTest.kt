/*
 * Checks two grid components and two navigation components, each composed inside a Column and
 * driven by clicks whose callbacks append to alese. JUnit builds a new instance for each test, so
 * alese starts empty in both. The assertions read formatted text: prices, stock, quantity badges
 * and the empty-grid message.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Insights
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class GrilaCategoriiTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second
    private val alese = mutableListOf<String>()

    @Test fun grilaDeProduse() {
        val produse = listOf(
            Product("p1", "Espresso", "cafea", Money(900), stock = 3),
            Product("p2", "Apă plată", "apa", Money(550)),
        )
        rule.setContent {
            Column {
                // Two columns; the cantitati map puts the badge 2 on Espresso.
                ProductGrid(produse, PosConfig(), { alese += it.id }, columns = 2, cantitati = mapOf("p1" to "2"))
                ProductGrid(emptyList(), PosConfig(), {}, emptyText = "Categoria e goală")
            }
        }
        // 900 formats as 9,00 lei; stock 3 shows as 3 buc, and the product with no stock value
        // shows nelimitat.
        rule.onNodeWithText("9,00 lei").assertExists()
        rule.onNodeWithText("3 buc").assertExists()
        rule.onNodeWithText("nelimitat").assertExists()
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("Categoria e goală").assertExists()
        rule.onNodeWithText("Apă plată").performClick()
        rule.onNodeWithText("Espresso").performClick()
        // The callback receives the product, and its id is recorded in click order.
        assertEquals(listOf("p2", "p1"), alese)
    }

    @Test fun categoriiCuSubcategoriiSiRailulDeFavorite() {
        val categorii = listOf(
            Category("all", "Toate"), Category("bauturi", "Băuturi"),
            Category("calde", "Calde", parentId = "bauturi"), Category("desert", "Desert"),
        )
        rule.setContent {
            Column {
                // The selected id is the fixed string calde, so clicks report ids without changing
                // the selection; hiding the subcategory row is the chips' own state.
                CategoryChips(categorii, "calde", { alese += it })
                PosNavRail(
                    items = listOf(RailItem("Vânzare", Icons.Default.GridView), RailItem("Rapoarte", Icons.Default.Insights)),
                    selectedIndex = 0, onSelect = { alese += "rail $it" },
                    favorite = listOf(FavoritaRail("f1", "Cafele", null)), favoritaActiva = "f1",
                    onFavorita = { alese += "fav $it" },
                )
            }
        }
        // Subcategoria aleasă ține deschis rândul categoriei ei; săgeata îl ascunde.
        rule.onNodeWithText("Calde").performClick()
        rule.onNodeWithContentDescription("Ascunde subcategoriile").assertExists()
        // Băuturi matches more than one node, so the first is taken; the click reports bauturi and
        // the Calde row disappears.
        rule.onAllNodesWithText("Băuturi")[0].performClick()
        rule.onNodeWithText("Calde").assertDoesNotExist()
        rule.onNodeWithText("Desert").performClick()
        // The rail reports the index of the clicked item, 1 for Rapoarte, and favorites report
        // their id.
        rule.onNodeWithText("Rapoarte").performClick()
        rule.onNodeWithText("Cafele").performClick()
        assertEquals(listOf("calde", "bauturi", "desert", "rail 1", "fav f1"), alese)
    }
}
