/*
 * Drives the product catalog screen through ProductsRoute, using the view model and storage
 * helpers from CatalogTestBase, and checks both what is on screen and what reaches storage. Each
 * test seeds rows with salveaza, composes the route with arata and acts through semantics lookups.
 * It then waits on vm flows or on produse() until the asynchronous filter or save has landed. The
 * three navigation callbacks append to navigat, so a test can assert which exits were taken and in
 * which order.
 */
package ro.evvarel.pos.ui.catalog

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.PozeProduse
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.ProdusRow

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1800dp")
class ProductScreensTest : CatalogTestBase() {
    /**
     * Records navigation callbacks in call order; JUnit creates a fresh instance per test, so it
     * starts empty in each one.
     */
    private val navigat = mutableListOf<String>()

    private fun ruta() = arata {
        ProductsRoute(vm, PosConfig(), { navigat += "inapoi" }, { navigat += "categorii" }, { navigat += "tva" })
    }

    /**
     * Opens a dropdown by its icon description, then picks the entry by text; the entry only
     * exists after the first click, so the order matters.
     */
    private fun alege(buton: String, optiune: String) {
        rule.onNodeWithContentDescription(buton).performClick()
        rule.onNodeWithText(optiune).performClick()
    }

    @Test fun cautareaSiFiltrulDeCategorie() {
        val bauturi = salveaza(CategorieRow(nume = "Băuturi"))
        salveaza(ProdusRow(nume = "Apă plată", codBare = "5940000000011", idCategorie = bauturi))
        salveaza(ProdusRow(nume = "Pâine"))
        ruta()
        asteapta { vm.produse.value.size == 2 }
        // A partial barcode is enough: 5940000 is a prefix of the first product's code, so the
        // product without a barcode drops out.
        rule.onNodeWithText("Caută după nume, cod de bare sau cod…").performTextInput("5940000")
        asteapta { vm.produse.value.map { it.nume } == listOf("Apă plată") }
        rule.onNodeWithText("Pâine").assertDoesNotExist()
        rule.onNodeWithText("5940000").performTextReplacement("")
        asteapta { vm.produse.value.size == 2 }
        alege("Filtrează după categorie", "Băuturi")
        asteapta { vm.produse.value.map { it.nume } == listOf("Apă plată") }
        rule.onNodeWithText("Pâine").assertDoesNotExist()
        // Fără categorie selects products with no idCategorie, here only the bread row seeded
        // without one.
        alege("Filtrează după categorie", "Fără categorie")
        asteapta { vm.produse.value.map { it.nume } == listOf("Pâine") }
    }

    @Test fun produsNouCuToateCampurileSiPoza() {
        val bauturi = salveaza(CategorieRow(nume = "Băuturi"))
        val sgr = salveaza(ProdusRow(nume = "Garanție SGR", valoareCuTva = 0.5))
        // The gallery answers with a picture written here; the registry stands in for the picker.
        val imagine = File(app.cacheDir, "aleasa.png").apply {
            // Writes a 40x30 PNG, so the Uri returned by the registry points to a readable image
            // file.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val galerie = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Every launch answers at once with the file Uri under the same request code, so
                // the result arrives without starting any activity.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(imagine))
                }
            }
        }
        arata {
            // Providing the owner through the composition local makes the route's result launchers
            // register with this registry.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides galerie) {
                ProductsRoute(vm, PosConfig(), {}, { navigat += "categorii" }, { navigat += "tva" })
            }
        }
        rule.onNodeWithText("Produs", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Nume").performTextInput("Apă minerală")
        alege("Alege cota TVA", "19%")
        // With the 19% rate, 5,95 with VAT gives 5,95 / 1,19 = 5,00 without VAT, the valoare
        // asserted below; the comma is read as the decimal separator.
        rule.onNodeWithText("Preț cu TVA (lei)").performTextInput("5,95")
        rule.onNodeWithText("Preț fără TVA (lei)").assertExists()
        alege("Alege categoria", "Băuturi")
        alege("Alege unitatea", "kg")
        // The surrounding spaces do not survive: the saved codBare is the bare 13 digits.
        rule.onNodeWithText("Cod de bare").performTextInput(" 5940000000028 ")
        alege("Alege produsul asociat", "Garanție SGR")
        // The position is typed as 7a and stored as 7, so the letter never reaches pozitiePos.
        rule.onNodeWithText("Poziţie în grilă").performTextReplacement("7a")
        rule.onNodeWithText("Alege poza").performClick()
        // assertExists throws until the label changes to Schimbă poza, and runCatching turns that
        // throw into false for the wait condition.
        asteapta { runCatching { rule.onNodeWithText("Schimbă poza").assertExists() }.isSuccess }
        // Both edit links fire their callbacks while the form stays open, since Salvează is still
        // clicked afterwards.
        rule.onNodeWithText("Editează categoriile").performClick()
        rule.onNodeWithText("Editează cotele TVA").performClick()
        assertEquals(listOf("categorii", "tva"), navigat)
        rule.onNodeWithText("Salvează").performClick()
        // The save is complete when the new row sits next to the SGR product and produsEditat is
        // cleared, which closes the form.
        asteapta { produse().size == 2 && vm.produsEditat.value == null }
        val p = produse().first { it.nume == "Apă minerală" }
        assertEquals(listOf(5.95, 5.0, 7.0), listOf(p.valoareCuTva, p.valoare, p.pozitiePos.toDouble()))
        assertEquals(listOf("19%", "kg", "5940000000028"), listOf(p.cotaTva, p.um, p.codBare))
        assertEquals(listOf(bauturi, sgr), listOf(p.idCategorie, p.idProdA))
        // The picked image is copied under poze/ and the product keeps its file name.
        assertTrue(PozeProduse.fisier(app, p.poza)!!.parentFile!!.name == "poze")
    }

    @Test fun editareaSiStergereaCuConfirmare() {
        salveaza(ProdusRow(nume = "Cafea", valoareCuTva = 9.5, valoare = 8.72, cotaTva = "9%"))
        salveaza(ProdusRow(nume = "Ceai", valoareCuTva = 7.0, cotaTva = "9%"))
        ruta()
        asteapta { vm.produse.value.size == 2 }
        rule.onNodeWithText("Cafea").performClick()
        // A dot is accepted as well; at 9%, 10,90 / 1,09 = 10,00 replaces the seeded 8,72, which
        // is checked with zero tolerance.
        rule.onNodeWithText("Preț cu TVA (lei)").performTextReplacement("10.90")
        rule.onNodeWithText("Salvează").performClick()
        asteapta { produse().any { it.valoareCuTva == 10.9 } }
        assertEquals(10.0, produse().first { it.nume == "Cafea" }.valoare, 0.0)

        asteapta { vm.produsEditat.value == null }
        rule.onNodeWithText("Ceai").performClick()
        // The icon opens a confirmation; Renunță dismisses it and both rows remain.
        rule.onNodeWithContentDescription("Șterge").performClick()
        rule.onNodeWithText("Renunță").performClick()
        assertEquals(2, produse().size)
        rule.onNodeWithContentDescription("Șterge").performClick()
        // The text Șterge matches the dialog's confirm button, not the icon, which carries only a
        // content description.
        rule.onNodeWithText("Șterge").performClick()
        asteapta { produse().map { it.nume } == listOf("Cafea") && vm.produsEditat.value == null }
    }

    @Test fun campObligatoriuGolSiCodDeBareDuplicatRefuzate() {
        salveaza(ProdusRow(nume = "Apă", codBare = "111", valoareCuTva = 3.0, cotaTva = "9%"))
        ruta()
        rule.onNodeWithText("Produs", useUnmergedTree = true).performClick()
        // Without a name, a price and a rate nothing can be saved.
        rule.onNodeWithText("Salvează").assertIsNotEnabled()
        rule.onNodeWithText("Nume").performTextInput("Suc")
        alege("Alege cota TVA", "9%")
        rule.onNodeWithText("Salvează").assertIsNotEnabled()
        rule.onNodeWithText("Preț cu TVA (lei)").performTextInput("4")
        // 111 is already the seeded product's barcode, so saving is refused: codBareDuplicat turns
        // true, the message appears and storage still holds one row.
        rule.onNodeWithText("Cod de bare").performTextInput("111")
        rule.onNodeWithText("Salvează").performClick()
        asteapta { vm.codBareDuplicat.value }
        rule.onNodeWithText("Acest cod e deja atribuit altui produs").assertExists()
        assertEquals(1, produse().size)
    }

    /**
     * Overrides the class qualifiers with a 1280dp landscape window, where the list and a
     * placeholder for the form show side by side.
     */
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    @Test fun ecranLatListaSiFormularulAlaturi() {
        salveaza(ProdusRow(nume = "Cafea", valoareCuTva = 9.5, cotaTva = "9%"))
        ruta()
        asteapta { vm.produse.value.size == 1 }
        rule.onNodeWithText("Alege un produs").assertExists()
        rule.onNodeWithText("Cafea").performClick()
        rule.onNodeWithText("Editează produs").assertExists()
        rule.onNodeWithText("Nume").performTextReplacement("Cafea mare")
        rule.onNodeWithText("1 articol").assertExists()
        rule.onNodeWithText("Salvează").performClick()
        asteapta { produse().single().nume == "Cafea mare" && vm.produsEditat.value == null }
        rule.onNodeWithText("Alege un produs").assertExists()
        // Only the back callback fires, so navigat holds just inapoi.
        rule.onNodeWithContentDescription("Înapoi").performClick()
        assertEquals(listOf("inapoi"), navigat)
    }
}
