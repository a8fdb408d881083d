/*
 * Checks LocalCatalog over its Room database. It covers saving and searching categories, products
 * and VAT rates, and mapping rows to sale products under a PosConfig. It also covers the category
 * tree, the sales counters and the upgrade of a version 1 file. salveaza returns the new row id,
 * which later calls use as the key.
 */
package ro.evvarel.pos.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.VatClass

@RunWith(RobolectricTestRunner::class)
class LocalCatalogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun freshDatabase() {
        // The database is a process-wide singleton; each test gets its own file.
        PosDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test fun productsAreSavedSearchedAndMappedForSale() = runBlocking {
        val catalog = LocalCatalog(context)
        // pregatesteListele seeds the default lists. These include the 12 VAT rates counted next
        // and the 19% and 21% rates used by the renaming test.
        catalog.pregatesteListele()
        assertEquals(12, catalog.coteTva.first().size)
        val bauturi = catalog.salveaza(CategorieRow(nume = "Băuturi", culoare = "#3b82f6"))
        // The price with VAT, 4,99, becomes Money(499) on sale. The rate is stored as text, here
        // 11%.
        val apa = catalog.salveaza(ProdusRow(nume = "Apă plată", valoareCuTva = 4.99, cotaTva = "11%", cod = "A1",
            codBare = "5940000000011", idCategorie = bauturi))
        catalog.salveaza(ProdusRow(nume = "Cafea", valoareCuTva = 9.5, cotaTva = "Scutit", idProdA = apa, idCategorie = bauturi))

        // No row has id 0, so the product's own barcode counts as a duplicate. Excluding the
        // product's own id clears it, as when that product is edited.
        assertTrue(catalog.codBareDuplicat("5940000000011", exceptId = 0))
        assertFalse(catalog.codBareDuplicat("5940000000011", exceptId = apa))
        // Search matches a fragment inside the name, so plat finds only Apă plată.
        assertEquals(listOf("Apă plată"), catalog.cauta("plat").first().map { it.nume })
        assertEquals("Apă plată", catalog.dupaCodBare("5940000000011")?.nume)
        // Saving stamps lastMod with a non-blank value.
        assertTrue(catalog.produs(apa)!!.lastMod!!.isNotBlank())

        val deVanzare = catalog.catalogPentruVanzare(PosConfig()).first().associateBy { it.name }
        val p = deVanzare.getValue("Apă plată")
        assertEquals(Money(499), p.price)
        // Under the default config, 11% maps to class B, and the category's colour travels with
        // the product.
        assertEquals(VatClass.B, p.vatClass)
        assertEquals("A1", p.code)
        assertEquals("#3b82f6", p.culoareCategorie)
        // A textual rate matches the class without a percentage; the linked product is kept.
        assertEquals(VatClass.E, deVanzare.getValue("Cafea").vatClass)
        assertEquals(apa.toString(), deVanzare.getValue("Cafea").linkedId)
        // An unknown percentage falls back to class A for a sale.
        assertEquals(VatClass.A, grupaTvaPentruVanzare("7%", PosConfig()))
    }

    /**
     * Builds three levels under Băuturi, plus a category that points to a missing parent, 999.
     */
    @Test fun categoryTreeParentsAndDelete() = runBlocking {
        val catalog = LocalCatalog(context)
        val mancare = catalog.salveaza(CategorieRow(nume = "Mâncare", pozitiePos = 2))
        val bauturi = catalog.salveaza(CategorieRow(nume = "Băuturi", pozitiePos = 1))
        val calde = catalog.salveaza(CategorieRow(nume = "Calde", idParinte = bauturi))
        val ceai = catalog.salveaza(CategorieRow(nume = "Ceai", idParinte = calde))
        catalog.salveaza(CategorieRow(nume = "Orfană", idParinte = 999))

        val arbore = catalog.arbore()
        // The tree orders roots by pozitiePos, so Băuturi (1) comes before Mâncare (2). Each child
        // follows its parent at depth 1 and 2, and the orphan sits at root level.
        assertEquals(listOf("Băuturi" to 0, "Calde" to 1, "Ceai" to 2, "Mâncare" to 0, "Orfană" to 0),
            arbore.map { it.rand.nume to it.nivel })
        // A category cannot take itself or its descendants Calde and Ceai as parent, which leaves
        // Mâncare and Orfană.
        assertEquals(setOf("Mâncare", "Orfană"), catalog.parintiPosibili(bauturi).map { it.rand.nume }.toSet())
        assertTrue(catalog.areSubcategorii(calde))

        val produs = catalog.salveaza(ProdusRow(nume = "Ceai verde", idCategorie = ceai))
        // Deleting Ceai moves its product into Mâncare, and the category row is gone afterwards.
        catalog.stergeCategorie(catalog.categorie(ceai)!!, mutaProduseleIn = mancare)
        assertEquals(mancare, catalog.produs(produs)!!.idCategorie)
        assertEquals(null, catalog.categorie(ceai))
    }

    @Test fun renamedVatRateFollowsOnItsProducts() = runBlocking {
        val catalog = LocalCatalog(context)
        catalog.pregatesteListele()
        val cota = catalog.coteTva.first().first { it.tva == "19%" }
        catalog.salveaza(ProdusRow(nume = "Pâine", cotaTva = "19%"))
        // Another rate already holds 21%, so that text counts as a duplicate even with this rate's
        // own id excluded.
        assertTrue(catalog.cotaDuplicata("21%", exceptId = cota.id))
        // Passing the old text lets the rename rewrite the products still on 19%, so the counts
        // below move from 19% to 20%.
        catalog.salveazaCota(cota.copy(tva = "20%"), textAnterior = "19%")
        assertEquals(0, catalog.cateProduseCuCota("19%"))
        assertEquals(1, catalog.cateProduseCuCota("20%"))
    }

    @Test fun salesAreCountedPerProduct() = runBlocking {
        val catalog = LocalCatalog(context)
        // Empty ids are skipped and counts add up across calls: 7 is seen twice, then once more,
        // for 3.
        catalog.numaraVanzari(listOf("7", "7", "9", ""))
        catalog.numaraVanzari(listOf("7"))
        assertEquals(mapOf("7" to 3, "9" to 1), catalog.vanzariRecente().first())
    }

    @Test fun versionOneDatabaseMigratesToFive() = runBlocking {
        // The file name must be the one LocalCatalog opens. Any earlier file is deleted, so the
        // hand-built version 1 schema is the one that gets upgraded.
        val fisier = context.getDatabasePath("pos-catalog.db").apply { parentFile?.mkdirs(); delete() }
        // Creates the tables and indexes by hand in the version 1 layout, naming indexes as
        // index_table_column. user_version is then set to 1, so Room migrates the file when
        // LocalCatalog opens it.
        SQLiteDatabase.openOrCreateDatabase(fisier, null).use { db ->
            db.execSQL("CREATE TABLE `produse` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Nume` TEXT NOT NULL, `Val` REAL NOT NULL, `ValTVA` REAL NOT NULL, `Val2` REAL NOT NULL, `ValTVA2` REAL NOT NULL, `Val3` REAL NOT NULL, `ValTVA3` REAL NOT NULL, `Mon` TEXT, `CotaTVA` TEXT, `UM` TEXT, `Cod` TEXT, `CodP` TEXT, `IdCat` INTEGER NOT NULL, `Tip` INTEGER NOT NULL, `PozitiePOS` INTEGER NOT NULL, `IdFirma` INTEGER NOT NULL, `Accize` TEXT, `Kg` REAL NOT NULL, `KgBruta` REAL NOT NULL, `Obs1` TEXT, `Obs2` TEXT, `Obs3` TEXT, `Obs4` TEXT, `IdProdA` INTEGER NOT NULL, `IdProdA2` INTEGER NOT NULL, `LastMod` TEXT)")
            db.execSQL("CREATE TABLE `categorii_produse` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `IdCat` INTEGER NOT NULL, `Nume` TEXT NOT NULL, `Dep` INTEGER NOT NULL, `BF` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `cote_tva` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `TVA` TEXT NOT NULL, `Tip` TEXT NOT NULL)")
            db.execSQL("CREATE TABLE `produse_um` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `UM` TEXT NOT NULL, `UMeFactura` TEXT NOT NULL)")
            listOf("produse" to "Nume", "produse" to "CodP", "produse" to "IdCat", "produse" to "PozitiePOS",
                "categorii_produse" to "IdCat", "categorii_produse" to "Nume").forEach { (t, c) ->
                db.execSQL("CREATE INDEX `index_${t}_$c` ON `$t` (`$c`)")
            }
            // Inserts rows that fill only the old columns. The values read after the upgrade show
            // what the migration put into the new ones.
            db.execSQL("INSERT INTO categorii_produse VALUES (1, 0, 'Vechi', 3, 1)")
            db.execSQL("INSERT INTO produse VALUES (1, 'Corn', 2, 2.5, 0, 0, 0, 0, NULL, '21%', 'buc', NULL, NULL, 1, 1, 5, 0, NULL, 0, 0, NULL, NULL, NULL, NULL, 0, 0, NULL)")
            db.version = 1
        }
        val catalog = LocalCatalog(context)
        val categorie = catalog.categoriiPentruVanzare().first().single()
        // After the upgrade, the category reads position 1000 and not favourite, and the product
        // has no picture.
        assertEquals(1000 to false, categorie.pozitie to categorie.favorita)
        assertEquals(null, catalog.produs(1)!!.poza)
        // The sales counter works on the upgraded file just as on a new one.
        catalog.numaraVanzari(listOf("1"))
        assertEquals(mapOf("1" to 1), catalog.vanzariRecente().first())
    }
}
