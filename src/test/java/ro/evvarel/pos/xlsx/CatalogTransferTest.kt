/*
 * Drives CatalogTransfer against the Room catalogue and the product photo folder. One test exports
 * categories, products and photos to a ZIP, checks its entries and both sheets, then deletes the
 * products and photos and restores them from the ZIP. The other test writes an xlsx by hand,
 * checks the import plan, then applies it first in update mode and then in replace-all mode. Both
 * tests share the singleton database, which is emptied before each test, and run the suspend DAO
 * calls inside runBlocking.
 */
package ro.evvarel.pos.xlsx

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.data.PozeProduse
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.PosDatabase
import ro.evvarel.pos.data.local.ProdusRow

/** Excel/ZIP export and import of the local catalogue (Room under Robolectric). */
@RunWith(RobolectricTestRunner::class)
class CatalogTransferTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dao = PosDatabase.get(context).catalog()

    // The database is a process-wide singleton that outlives each test's files: start empty.
    @Before fun goleste() = thread { PosDatabase.get(context).clearAllTables() }.join()

    @Test fun exportThenImportRoundTripWithPhotosAndLinks() = runBlocking {
        val bauturi = dao.insereaza(CategorieRow(nume = "Băuturi"))
        // Cafele is nested under Băuturi, so the export must show the path "Băuturi / Cafele" and
        // must name Băuturi as the parent in the Categorii sheet.
        val cafele = dao.insereaza(CategorieRow(idParinte = bauturi, nume = "Cafele", culoare = "#AABBCC", favorita = true))
        // The price with VAT is 9.0, but the export writes it as "9", and the price without VAT as
        // "8.26".
        val esp = dao.insereaza(ProdusRow(nume = "Espresso", valoare = 8.26, valoareCuTva = 9.0, cotaTva = "9", um = "BUC",
            cod = "E1", codBare = "5940001", idCategorie = cafele, poza = "esp.jpg"))
        // Apă links to Espresso through idProdA. After the products are deleted and reimported,
        // the link must point at Espresso's new id.
        dao.insereaza(ProdusRow(nume = "Apă", valoareCuTva = 6.5, cod = "A1", idCategorie = bauturi, idProdA = esp))
        File(PozeProduse.folder(context), "esp.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // No product names vechi.jpg, and after the export only esp.jpg is expected, both in the
        // ZIP and in the folder.
        File(PozeProduse.folder(context), "vechi.jpg").writeBytes(byteArrayOf(4))
        val zip = File(context.cacheDir, "catalog.zip")
        val transfer = CatalogTransfer(context)

        assertEquals(2, transfer.exporta(Uri.fromFile(zip)))
        ZipFile(zip).use { z ->
            assertEquals(listOf("nomenclator.xlsx", "poze/esp.jpg"), z.entries().toList().map { it.name })
            val foi = z.getInputStream(z.getEntry("nomenclator.xlsx")).use { XlsxReader.read(it) }
            assertEquals(listOf("Produse", "Categorii"), foi.map { it.name })
            assertEquals(CatalogExcel.CAP_PRODUSE, foi[0].header)
            // The cells follow CAP_PRODUSE order: code, barcode, name, category path, VAT rate,
            // price without VAT, price with VAT, unit, then the remaining columns ending with the
            // photo name.
            assertEquals(listOf("E1", "5940001", "Espresso", "Băuturi / Cafele", "9", "8.26", "9", "BUC", "1000", "", "esp.jpg"), foi[0].rows.first { it[2] == "Espresso" })
            assertEquals(listOf("Cafele", "Băuturi", "0", "1", "#AABBCC", "1000", "1"), foi[1].rows.first { it[0] == "Cafele" })
        }
        // The photo folder held vechi.jpg before the export, so this check expects the export to
        // have removed the photo that no product uses.
        assertTrue(PozeProduse.toate(context).map { it.name } == listOf("esp.jpg"))

        // Empty the products and photos, then bring them back from the file.
        dao.stergeToateProdusele()
        // The photo is deleted as well, so the later isFile check shows that the import took
        // esp.jpg out of the ZIP.
        PozeProduse.toate(context).forEach { it.delete() }
        // Both products come back as new. Nothing is counted as changed or deleted, and no
        // category is created because the categories were never deleted.
        assertEquals(RezultatImport(2, 0, 0, 0, emptyList()), transfer.aplica(Uri.fromFile(zip), ModImport.INLOCUIESTE))
        val dupa = dao.produseAcum().associateBy { it.nume }
        // The categories survived, so Espresso's path resolves back to the original Cafele id.
        assertEquals(cafele, dupa.getValue("Espresso").idCategorie)
        assertEquals(9.0, dupa.getValue("Espresso").valoareCuTva, 0.0)
        // The link is rebuilt against Espresso's new row id, not the id exported before the
        // deletion.
        assertEquals(dupa.getValue("Espresso").id, dupa.getValue("Apă").idProdA)
        assertTrue(File(PozeProduse.folder(context), "esp.jpg").isFile)
    }

    @Test fun planThenUpdateThenReplaceAll() = runBlocking {
        dao.insereaza(ProdusRow(nume = "Espresso", valoareCuTva = 9.0, cod = "E1"))
        dao.insereaza(ProdusRow(nume = "Ceai", valoareCuTva = 7.0, cod = "C1"))
        dao.insereaza(ProdusRow(nume = "Apă", valoareCuTva = 6.5, cod = "A1"))
        // Only the first five columns are filled, up to the price with VAT, and the X1 row stops
        // after the name.
        val fisier = File(context.cacheDir, "nou.xlsx")
        XlsxWriter.write(fisier.outputStream(), listOf(Sheet("Produse", CatalogExcel.CAP_PRODUSE, listOf(
            listOf(Cell.of("E1"), Cell.of(""), Cell.of("Espresso"), Cell.of(""), Cell.of(10.0)),
            listOf(Cell.of("A1"), Cell.of(""), Cell.of("Apă"), Cell.of(""), Cell.of(6.5)),
            listOf(Cell.of("T1"), Cell.of(""), Cell.of("Tort & cremă"), Cell.of("Deserturi / Prăjituri"), Cell.of(15)),
            listOf(Cell.of("X1"), Cell.of(""), Cell.of("Fără preț")),
        ))))
        val transfer = CatalogTransfer(context)
        val plan = transfer.pregatestePlan(Uri.fromFile(fisier))
        // Both levels of the missing path are planned as new categories, parent first.
        assertEquals(listOf("Deserturi", "Deserturi / Prăjituri"), plan.categoriiNoi.map { it.cale })
        assertEquals(listOf("Tort & cremă"), plan.produseNoi.map { it.nume })
        assertEquals(10.0, plan.produseModificate.single().second.valoareCuTva, 0.0)
        // Apă matches its file row, with the same name and a price of 6.5, so it is the one
        // product left untouched.
        assertEquals(1, plan.produseNeatinse)
        // Ceai is in the database but has no row in the file.
        assertEquals(listOf("Ceai"), plan.produseLipsaDinFisier.map { it.nume })
        // Counting the header as row 1, row 5 is X1, which has no price; it is reported as an
        // error and is not imported.
        assertEquals(listOf(5), plan.erori.map { it.rand })

        // The counts line up with the plan: one new product, one changed, none deleted, and two
        // new categories; the errors are the plan's errors.
        assertEquals(RezultatImport(1, 1, 0, 2, plan.erori), transfer.aplica(Uri.fromFile(fisier), ModImport.ACTUALIZEAZA))
        val cat = dao.categoriiAcum().associateBy { it.nume }
        val dupa = dao.produseAcum().associateBy { it.nume }
        // Update mode keeps Ceai even though the file lacks it.
        assertEquals(setOf("Espresso", "Ceai", "Apă", "Tort & cremă"), dupa.keys)
        assertEquals(10.0, dupa.getValue("Espresso").valoareCuTva, 0.0)
        assertEquals(cat.getValue("Prăjituri").id, dupa.getValue("Tort & cremă").idCategorie)
        // The path "Deserturi / Prăjituri" was split into a parent category and a child category.
        assertEquals(cat.getValue("Deserturi").id, cat.getValue("Prăjituri").idParinte)

        // Replace all: the catalogue becomes what the file holds, unchanged products included.
        // A link set in the app stays on the same product, though the file has no link column.
        dao.insereazaProduse(listOf(dupa.getValue("Apă").copy(idProdA = dupa.getValue("Espresso").id)))
        // Only Ceai, which is absent from the file, is deleted.
        assertEquals(1, transfer.aplica(Uri.fromFile(fisier), ModImport.INLOCUIESTE).sterse)
        val inlocuite = dao.produseAcum().associateBy { it.nume }
        assertEquals(setOf("Espresso", "Apă", "Tort & cremă"), inlocuite.keys)
        // The file has no link column, yet Apă still points at Espresso.
        assertEquals(inlocuite.getValue("Espresso").id, inlocuite.getValue("Apă").idProdA)
    }
}
