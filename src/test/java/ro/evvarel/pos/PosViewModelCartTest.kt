/*
 * Exercises the cart side of PosViewModel, using the viewModel(...) and settle { } helpers from
 * PosViewModelTestBase. Tests cover local catalog search, category filtering and sales ordering,
 * cart lines with linked products, notes and parked bons, a stock limit for a Sedona session,
 * discounts and tip totals per VAT class, and operator login. catalogLocal writes a small category
 * tree and products into LocalCatalog before the view model is built. The view model then loads
 * them asynchronously, so each test waits with settle before reading ui.value. Journal checks
 * likewise wait until the expected entries have been written.
 */
package ro.evvarel.pos

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.AplicareDiscount
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.OperatorPos
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.RegulaDiscount
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.TipEveniment
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.LocalCatalog
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.net.SesiuneOperator

@RunWith(RobolectricTestRunner::class)
class PosViewModelCartTest : PosViewModelTestBase() {
    /**
     * The LOCAL catalog source makes the view model read what catalogLocal stored. All other
     * settings keep their defaults.
     */
    private val local = PosConfig(catalogSource = CatalogSource.LOCAL)

    /**
     * Builds Fructe > Mere and a separate Băuturi category. It adds four products: Garanție pahar
     * and Bere under Băuturi (Bere links Garanție pahar through idProdA), Pară under Fructe, and
     * Măr roșu under Mere with barcode 594001. It returns every id keyed by a short name.
     */
    private fun catalogLocal(): Map<String, Long> = runBlocking {
        val c = LocalCatalog(app)
        val fructe = c.salveaza(CategorieRow(nume = "Fructe"))
        val mere = c.salveaza(CategorieRow(nume = "Mere", idParinte = fructe))
        val bauturi = c.salveaza(CategorieRow(nume = "Băuturi"))
        val pahar = c.salveaza(ProdusRow(nume = "Garanție pahar", valoareCuTva = 0.5, cotaTva = "21%", idCategorie = bauturi))
        val ids = mapOf(
            "mar" to c.salveaza(ProdusRow(nume = "Măr roșu", valoareCuTva = 2.5, cotaTva = "11%", idCategorie = mere, codBare = "594001")),
            "para" to c.salveaza(ProdusRow(nume = "Pară", valoareCuTva = 3.0, cotaTva = "11%", idCategorie = fructe)),
            "bere" to c.salveaza(ProdusRow(nume = "Bere", valoareCuTva = 8.0, cotaTva = "21%", idCategorie = bauturi, idProdA = pahar)),
            "fructe" to fructe, "mere" to mere, "bauturi" to bauturi, "pahar" to pahar,
        )
        // Records one sale of Pară, which is what puts it before Măr roșu when sorting by sales is
        // on.
        c.numaraVanzari(listOf(ids.getValue("para").toString()))
        ids
    }

    /**
     * first throws if the id is not in the loaded catalog, so this is called only after settle has
     * seen the catalog arrive.
     */
    private fun PosViewModel.produs(id: Long) = ui.value.catalog.first { it.id == id.toString() }

    @Test fun localCatalogSearchCategoryFilterAndSalesOrder() {
        val ids = catalogLocal()
        val vm = viewModel(local.copy(sortareDupaVanzari = true))
        // Waits for the sales counts as well as the four products; otherwise the ordering check
        // below could run before the counts exist.
        settle { vm.ui.value.catalog.size == 4 && vm.ui.value.vanzari.isNotEmpty() }
        assertEquals(setOf("Toate", "Fructe", "Mere", "Băuturi"), vm.ui.value.categories.map { it.name }.toSet())

        // The query is typed without diacritics yet is expected to match "Măr roșu". Below, "5940"
        // is expected to match through the start of barcode 594001.
        vm.setQuery("mar rosu")
        assertEquals(listOf("Măr roșu"), vm.visibleProducts().map { it.name })
        vm.setQuery("5940")
        assertEquals(listOf("Măr roșu"), vm.visibleProducts().map { it.name })
        vm.setQuery("")
        // A category shows its subcategories' products too; the best seller comes first.
        vm.selectCategory(ids.getValue("fructe").toString())
        assertEquals(listOf("Pară", "Măr roșu"), vm.visibleProducts().map { it.name })
        vm.selectCategory(ids.getValue("mere").toString())
        assertEquals(listOf("Măr roșu"), vm.visibleProducts().map { it.name })
    }

    @Test fun cartLinesLinkedProductQuantitiesNotesAndParkedBons() {
        val ids = catalogLocal()
        val vm = viewModel(local)
        settle { vm.ui.value.catalog.size == 4 }
        val mar = vm.produs(ids.getValue("mar"))
        // Adding 1 and then 2 of the same product gives a single line of 3.
        vm.addProduct(mar)
        vm.addProduct(mar, Qty.of(2.0))
        vm.addProduct(vm.produs(ids.getValue("bere")))
        val linii = vm.ui.value.lines
        assertEquals(listOf("Măr roșu" to Qty.of(3.0), "Bere" to Qty.ONE, "Garanție pahar" to Qty.ONE),
            linii.map { it.product.name to it.qty })
        // The Garanție pahar line added with Bere records Bere's line id as its parent.
        assertEquals(linii[1].id, linii[2].parinteId)

        // The linked line follows its parent's quantity and goes with it.
        vm.changeQty(linii[1].id, 2)
        assertEquals(Qty.of(3.0), vm.ui.value.lines[2].qty)
        // A delta of −3 on the 3-apple line brings it to zero and removes it.
        vm.changeQty(linii[0].id, -3)
        assertEquals(listOf("Bere", "Garanție pahar"), vm.ui.value.lines.map { it.product.name })
        vm.setObservatie(linii[1].id, "  rece ")
        assertEquals("rece", vm.ui.value.lines[0].note)

        // Switching to bon 2 parks bon 1's lines and shows an empty bon. A scanned code that
        // matches nothing returns false but is still kept as lastScan.
        vm.selectBon(2)
        assertTrue(vm.ui.value.lines.isEmpty())
        assertTrue(vm.onBarcodeScanned("594001"))
        assertFalse(vm.onBarcodeScanned("000"))
        assertEquals("000", vm.ui.value.lastScan)
        vm.selectBon(1)
        assertEquals(listOf("Bere", "Garanție pahar"), vm.ui.value.lines.map { it.product.name })
        assertEquals(listOf("Măr roșu"), vm.ui.value.bonuriInAsteptare.getValue(2).map { it.product.name })

        // Removing Bere also removes its linked line, leaving bon 1 empty.
        vm.removeLine(vm.ui.value.lines[0].id)
        assertTrue(vm.ui.value.lines.isEmpty())
        vm.selectBon(2)
        vm.clearCart()
        assertTrue(vm.ui.value.lines.isEmpty())
        // Exactly two journal entries are expected: one line removal and one cleared bon.
        settle { runBlocking { vm.jurnal.citeste() }.size == 2 }
        assertEquals(setOf(TipEveniment.GOLIRE_BON, TipEveniment.STERGERE_LINIE),
            runBlocking { vm.jurnal.citeste() }.map { it.tip }.toSet())
    }

    @Test fun sedonaOperatorCannotSellBeyondStock() {
        val vm = viewModel(local)
        val produs = ro.evvarel.pos.data.Product("9", "Vin", "", Money(3000), stock = 2)
        // Writes the session straight into _ui, skipping Sedona login, with selling beyond stock
        // turned off.
        vm._ui.value = vm.ui.value.copy(sesiuneSedona = SesiuneOperator(7, "Ana", vindeFaraStoc = false))
        vm.addProduct(produs, Qty.of(2.0))
        vm.addProduct(produs)
        // With stock 2, the third unit is refused: the line stays at 2 and the warning names the
        // operator.
        assertEquals(Qty.of(2.0), vm.ui.value.lines.single().qty)
        assertTrue(vm.ui.value.avertisment!!.contains("Ana"))
        vm.inchideAvertisment()
        assertNull(vm.ui.value.avertisment)
    }

    @Test fun discountsTipAndTotalsPerVatClass() {
        // The 10 % rule applies only to product id "b", so Bere's 1000 becomes 900 while Pâine
        // stays at 500.
        val regula = RegulaDiscount(1, "Bere -10%", tip = ro.evvarel.pos.config.TipDiscount.PROCENT, valoare = 10.0,
            aplicare = AplicareDiscount.PRODUSE, produseIds = setOf("b"))
        val vm = viewModel(PosConfig(discounturi = listOf(regula), bacsisActiv = true))
        vm.addProduct(ro.evvarel.pos.data.Product("b", "Bere", "", Money(1000), vatClass = VatClass.A))
        vm.addProduct(ro.evvarel.pos.data.Product("p", "Pâine", "", Money(500), vatClass = VatClass.B))
        val (bere, paine) = vm.ui.value.lines
        assertEquals(Money(900), bere.total)
        vm.setDiscountLinie(paine.id, 150.0)
        // A 150 % line discount is expected to bring the line to zero, not below it.
        assertEquals(Money.ZERO, vm.ui.value.lines[1].total)
        vm.stergeDiscounturi()
        vm.setDiscountPercent(10.0)
        vm.setBacsis(Bacsis(procent = 5.0))
        val s = vm.ui.value
        // totals is called directly with lines, config, manual percent and tip, so the sums are
        // checked apart from the UI.
        val t = PosViewModel.totals(s.lines, vm.config.value, s.manualDiscountPercent, s.bacsis)
        // 900 + 500 = 1400, less 10 % = 1260; VAT included: A 21 % of 810, B 11 % of 450.
        assertEquals(Money(140), t.discount)
        // 810 × 21 / 121 ≈ 140.6, which rounds to 141. Below, 450 × 11 / 111 ≈ 44.6, which rounds
        // to 45.
        assertEquals(Money(141), t.vatByClass[VatClass.A])
        assertEquals(Money(45), t.vatByClass[VatClass.B])
        // The tip is 5 % of the discounted 1260, which is 63, making the total 1260 + 63 = 1323.
        assertEquals(Money(63), t.bacsis)
        assertEquals(Money(1323), t.total)
        // A Bacsis with default values clears the tip, so bacsis becomes null.
        vm.setBacsis(Bacsis())
        assertNull(vm.ui.value.bacsis)
    }

    @Test fun operatorLoginLogout() {
        // Passwords are stored as Parole.cripteaza hashes. "Fără parolă" has none, so any password
        // is accepted for it.
        val cfg = PosConfig(operatori = listOf(OperatorPos("Ion", Parole.cripteaza("1234")), OperatorPos("Fără parolă")),
            masterPasswordEnabled = true, masterPasswordHash = Parole.cripteaza("master"))
        val vm = viewModel(cfg)
        assertFalse(vm.login("Ion", "0000"))
        assertFalse(vm.login("Necunoscut", ""))
        assertTrue(vm.login("Fără parolă", "orice"))
        assertTrue(vm.login("Ion", "1234"))
        assertEquals("Ion", vm.ui.value.operator)
        assertFalse(vm.login("MASTER", "gresit"))
        assertTrue(vm.login("MASTER", "master"))
        vm.logout()
        assertNull(vm.ui.value.operator)
        settle { runBlocking { vm.jurnal.citeste() }.any { it.tip == TipEveniment.IESIRE } }

        // Without a master password MASTER gets in only while no operators exist.
        assertFalse(viewModel(cfg.copy(masterPasswordHash = "")).login("MASTER", ""))
        // A default PosConfig has no operators, so MASTER gets in with an empty password.
        assertTrue(viewModel(PosConfig()).login("MASTER", ""))
    }
}
