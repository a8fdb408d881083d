/*
 * Moves the product catalog between the local database and a file, in both directions. Export
 * writes a zip that holds the nomenclature workbook and the photos the products use. Import copies
 * the chosen file into the cache and reads its sheets. It then builds a PlanImport by comparing
 * the rows with the current catalog, without writing anything. Applying reads the same copy again
 * and rebuilds the plan. It then creates categories, updates the attributes of existing
 * categories, unpacks photos, writes products in the chosen ModImport mode and finally links
 * associated products by name.
 */
package ro.evvarel.pos.xlsx

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.evvarel.pos.data.PozeProduse
import ro.evvarel.pos.data.local.CatalogDao
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.PosDatabase
import ro.evvarel.pos.data.local.ProdusRow
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Numărul maxim de favorite. */
const val MAXIM_FAVORITE = 5

/** Export/import al catalogului: un zip cu nomenclatorul (xlsx) și fotografiile produselor. */
class CatalogTransfer(context: Context) {

    /**
     * The application context is kept, so the object does not hold on to an Activity.
     */
    private val app = context.applicationContext
    private val dao: CatalogDao = PosDatabase.get(app).catalog()

    /** Scoate întregul catalog curent într-un zip. Întoarce câte produse au plecat. */
    suspend fun exporta(destinatie: Uri): Int = withContext(Dispatchers.IO) {
        // Products and categories are read once, and the same lists feed both sheets, so the
        // category paths in the product sheet match those in the category sheet.
        val produse = dao.produseAcum()
        val categorii = dao.categoriiAcum()
        val cai = CatalogExcel.caiPentru(categorii)

        // Mode "wt" writes and truncates, so an earlier, longer file at the same Uri leaves no
        // trailing bytes.
        val iesire = app.contentResolver.openOutputStream(destinatie, "wt")
            ?: throw XlsxReader.XlsxException("Nu am putut scrie în fișierul ales.")

        iesire.use { os ->
            ZipOutputStream(os.buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(FIS_FOI))
                // XlsxWriter gets a wrapper whose close only flushes, because the zip must stay
                // open for closeEntry and for the photo entries that follow.
                XlsxWriter.write(zip.faraInchidere(), listOf(
                    CatalogExcel.foaieProduse(produse, cai),
                    CatalogExcel.foaieCategorii(categorii),
                ))
                zip.closeEntry()

                // Fotografiile folosite intră în arhivă; celelalte se șterg,
                // dar numai când catalogul are produse.
                val folosite = produse.mapNotNull { it.poza?.takeIf(String::isNotBlank) }.toSet()
                // With no products every photo counts as unused, so deletion is skipped and an
                // empty catalog never wipes the photo folder.
                if (produse.isNotEmpty()) {
                    PozeProduse.toate(app).filter { it.name !in folosite }.forEach { it.delete() }
                }
                PozeProduse.toate(app).filter { it.name in folosite }.forEach { poza ->
                    zip.putNextEntry(ZipEntry("$FOLDER_POZE${poza.name}"))
                    poza.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        produse.size
    }

    /** Citește fișierul, recunoaște dacă e zip sau excel simplu și întoarce planul. */
    suspend fun pregatestePlan(sursa: Uri): PlanImport = withContext(Dispatchers.IO) {
        // The Uri stream is copied to a temp file because ZipFile needs a File and the data is
        // read more than once; finally deletes the copy whether the plan succeeds or throws.
        val local = copiazaLocal(sursa)
        try {
            planDin(local)
        } finally {
            local.delete()
        }
    }

    /** Compară fișierul cu catalogul actual, fără să scrie nimic în baza de date. */
    private suspend fun planDin(sursa: File): PlanImport {
        val foi = citesteFoile(sursa)
        // Sheet names are compared after SheetData.normalizeaza. Without a sheet named Produse,
        // the first sheet that has both the Denumire and the Pret cu TVA columns is taken.
        val fProduse = foi.firstOrNull { potrivire(it.name, "Produse") }
            ?: foi.firstOrNull { it.are("Denumire") && it.are("Pret cu TVA") }
            ?: throw XlsxReader.XlsxException(
                "Nu am găsit o foaie cu produse. Trebuie una numită „Produse”, sau măcar una cu coloanele „Denumire” și „Pret cu TVA”."
            )
        // The category sheet is optional; without it, categories come only from the product paths.
        val fCategorii = foi.firstOrNull { potrivire(it.name, "Categorii") }

        val eroriLinie = mutableListOf<EroareImport>()

        val categoriiExistente = dao.categoriiAcum()
        val produseExistente = dao.produseAcum()
        val cuCaleaActuala = CatalogExcel.caiPentru(categoriiExistente)
        // Maps each existing category's normalized path key to its id, so spacing around the
        // separators does not affect matching.
        val idDupaCale = cuCaleaActuala.entries.associateBy({ CatalogExcel.cheieCale(it.value) }, { it.key })

        val categoriiNoi = mutableMapOf<String, CaleCategorie>()
        // Plans every missing prefix of a path, parent first, and gives the attributes only to the
        // last segment. For "Lemn / Mere" with neither category existing, it adds "Lemn" with
        // parent "" and default values, then "Lemn / Mere" with parent "Lemn" and the given
        // attributes. categoriiNoi keeps insertion order, which aplicaDin relies on to insert
        // parents before children.
        fun asiguraCale(cale: String, departament: Int = 0, bon: Int = 1, culoare: String? = null, pozitie: Int = 1000, favorita: Boolean = false) {
            val parti = cale.split('/').map(String::trim).filter(String::isNotEmpty)
            parti.forEachIndexed { i, _ ->
                val partial = parti.take(i + 1).joinToString(" / ")
                val cheie = CatalogExcel.cheieCale(partial)
                // A prefix that is already in the database or already planned is left as it is, so
                // the first row that names a category fixes its attributes.
                if (cheie in idDupaCale || cheie in categoriiNoi) return@forEachIndexed
                val ultima = i == parti.lastIndex
                categoriiNoi[cheie] = CaleCategorie(
                    cale = partial,
                    nume = parti[i],
                    caleParinte = parti.take(i).joinToString(" / "),
                    departament = if (ultima) departament else 0,
                    bonFiscal = if (ultima) bon else 1,
                    culoare = if (ultima) culoare else null,
                    pozitie = if (ultima) pozitie else 1000,
                    favorita = if (ultima) favorita else false,
                )
            }
        }
        // Category rows run before product rows, so their attributes win over the defaults that a
        // product's Categorie path would create.
        fCategorii?.rows?.forEach { rand ->
            val cale = fCategorii.get(rand, "Denumire")
            if (cale.isBlank()) return@forEach
            val parinte = fCategorii.get(rand, "Categorie parinte")
            // With Categorie parinte "Lemn" and Denumire "Mere", the path becomes "Lemn / Mere".
            val completa = if (parinte.isNotBlank()) "$parinte / $cale" else cale
            asiguraCale(
                cale = completa,
                departament = fCategorii.get(rand, "Departament fiscal").toIntOrNull() ?: 0,
                bon = fCategorii.get(rand, "Pe bon fiscal").toIntOrNull() ?: 1,
                culoare = culoareValida(fCategorii.get(rand, "Culoare")),
                pozitie = fCategorii.get(rand, "Pozitie").toIntOrNull() ?: 1000,
                favorita = fCategorii.get(rand, "Favorita").trim() == "1",
            )
        }

        // These lookup maps are keyed by trimmed code, trimmed barcode and normalized name; when
        // keys repeat, associateBy keeps the last product.
        val dupaCod = produseExistente.filter { !it.cod.isNullOrBlank() }.associateBy { it.cod!!.trim() }
        val dupaBare = produseExistente.filter { !it.codBare.isNullOrBlank() }.associateBy { it.codBare!!.trim() }
        val dupaNume = produseExistente.associateBy { SheetData.normalizeaza(it.nume) }

        val noi = mutableListOf<ProdusRow>()
        val modificate = mutableListOf<Pair<ProdusRow, ProdusRow>>()
        var nemodificate = 0
        val idGasite = mutableSetOf<Long>()

        randuri@ for ((i, rand) in fProduse.rows.withIndex()) {
            val denumire = fProduse.get(rand, "Denumire")
            if (denumire.isBlank()) continue@randuri
            val cod = fProduse.get(rand, "Cod")
            val codBare = fProduse.get(rand, "Cod de bare")
            val caleCategorie = fProduse.get(rand, "Categorie")

            // The category is planned before the price check, so a row that is skipped for a
            // missing price still adds its category.
            if (caleCategorie.isNotBlank()) asiguraCale(caleCategorie)

            // numar accepts commas and stray text; a price counts as missing only when both
            // columns fail to parse.
            val cuTva = numar(fProduse.get(rand, "Pret cu TVA"))
            val faraTva = numar(fProduse.get(rand, "Pret fara TVA"))
            if (cuTva == null && faraTva == null) {
                // i is zero-based over the data rows, so i + 2 gives the spreadsheet row with the
                // header counted: i = 0 reports row 2.
                eroriLinie += EroareImport(i + 2, "„$denumire” nu are preț. Rândul e sărit.")
                continue@randuri
            }

            // Matching tries the code, then the barcode, then the normalized name; a code with no
            // match falls through to the barcode and then the name.
            val gasit = (cod.takeIf { it.isNotBlank() }?.let(dupaCod::get)
                ?: codBare.takeIf { it.isNotBlank() }?.let(dupaBare::get)
                ?: dupaNume[SheetData.normalizeaza(denumire)])
            // Only matched ids are recorded, so products whose rows were skipped count as missing
            // from the file.
            if (gasit != null) idGasite += gasit.id

            // Empty cells keep the existing value, or the ProdusRow defaults for a new product.
            val baza = gasit ?: ProdusRow()
            // idCategorie is kept from the base here; the file's category is set only in
            // aplicaDin, through cuCategorie. The picture keeps only the file name, so
            // "C:\poze\mar.jpg" becomes "mar.jpg".
            val dinFisier = baza.copy(
                nume = denumire,
                valoare = faraTva ?: baza.valoare,
                valoareCuTva = cuTva ?: baza.valoareCuTva,
                cotaTva = fProduse.get(rand, "Cota TVA").let { it.ifBlank { baza.cotaTva } },
                um = fProduse.get(rand, "UM").let { it.ifBlank { baza.um } },
                cod = cod.ifBlank { baza.cod },
                codBare = codBare.ifBlank { baza.codBare },
                idCategorie = baza.idCategorie,
                pozitiePos = fProduse.get(rand, "Pozitie POS").toIntOrNull() ?: baza.pozitiePos,
                poza = fProduse.get(rand, "Imagine").trim().substringAfterLast('/').substringAfterLast('\\')
                    .ifBlank { baza.poza.orEmpty() }.takeIf(String::isNotBlank),
            )
            // Data class equality compares every field, so a matched row counts as unchanged only
            // when the copy equals the stored product.
            when {
                gasit == null -> noi += dinFisier
                dinFisier == gasit -> nemodificate++
                else -> modificate += gasit to dinFisier
            }
        }

        // produseLipsaDinFisier lists the existing products that no row matched; only INLOCUIESTE
        // deletes them.
        return PlanImport(
            categoriiNoi.values.toList(),
            noi,
            modificate,
            nemodificate,
            produseExistente.filterNot { it.id in idGasite },
            eroriLinie,
        )
    }

    /**
     * Uses the same temp-copy pattern as pregatestePlan; the plan is rebuilt from the file rather
     * than taken from the caller.
     */
    suspend fun aplica(sursa: Uri, mod: ModImport): RezultatImport = withContext(Dispatchers.IO) {
        val local = copiazaLocal(sursa)
        try {
            aplicaDin(local, mod)
        } finally {
            local.delete()
        }
    }

    /** Creează categoriile noi, actualizează categoriile existente, aduce pozele și scrie produsele. */
    private suspend fun aplicaDin(sursa: File, mod: ModImport): RezultatImport {
        val plan = planDin(sursa)

        // Starts from the count that cateFavorite(0L) returns. Each new favorite category raises
        // it, and once MAXIM_FAVORITE is reached the flag is dropped but the category is still
        // inserted.
        var locFavorit = dao.cateFavorite(0L)

        // Parents are inserted before children because categoriiNoi is ordered, so
        // gasesteCategorie finds the parent that was just written; an empty parent path gives 0L.
        plan.categoriiNoi.forEach { cat ->
            val idParinte = if (cat.caleParinte.isBlank()) 0L else gasesteCategorie(cat.caleParinte)
            // cel mult 5 categorii favorite
            val favorita = cat.favorita && locFavorit < MAXIM_FAVORITE
            if (favorita) locFavorit++
            dao.insereaza(
                CategorieRow(
                    idParinte = idParinte,
                    nume = cat.nume,
                    departament = cat.departament,
                    bonFiscal = cat.bonFiscal,
                    culoare = cat.culoare,
                    pozitiePos = cat.pozitie,
                    favorita = favorita,
                )
            )
        }

        // Runs after the inserts, so categories created just now also go through it; it writes
        // only the rows whose values differ.
        actualizeazaCategorii(sursa)

        val categoriiDupa = dao.categoriiAcum()
        val idDupaCale = CatalogExcel.caiPentru(categoriiDupa).entries
            .associate { (id, cale) -> CatalogExcel.cheieCale(cale) to id }

        importaPoze(sursa)

        val foi = citesteFoile(sursa)
        // planDin has already thrown when neither kind of sheet exists, so first finds one here.
        val fProduse = foi.firstOrNull { potrivire(it.name, "Produse") } ?: foi.first {
            it.are("Denumire") && it.are("Pret cu TVA")
        }

        // Categoria fiecărui produs din fișier, după numele normalizat; ultimul rând câștigă.
        val categoriePeProdus = mutableMapOf<String, Long>()
        // When a row's path maps to no category id, cuCategorie leaves that product's current
        // idCategorie unchanged.
        fProduse.rows.forEach { rand ->
            val denumire = fProduse.get(rand, "Denumire")
            val cale = fProduse.get(rand, "Categorie")
            if (denumire.isBlank() || cale.isBlank()) return@forEach
            idDupaCale[CatalogExcel.cheieCale(cale)]?.let { categoriePeProdus[SheetData.normalizeaza(denumire)] = it }
        }

        fun cuCategorie(p: ProdusRow): ProdusRow =
            categoriePeProdus[SheetData.normalizeaza(p.nume)]?.let { p.copy(idCategorie = it) } ?: p

        // INLOCUIESTE deletes every product, then reinserts the new, modified and unchanged ones
        // with id 0, so all of them get fresh ids; products missing from the file are simply not
        // reinserted.
        return if (mod == ModImport.INLOCUIESTE) {
            // Produsele neschimbate din fișier rămân și ele în catalogul înlocuit.
            val neatinse = dao.produseAcum().filter { p -> plan.produseLipsaDinFisier.none { it.id == p.id } && plan.produseModificate.none { it.first.id == p.id } }
            // Old id -> normalized name the product keeps after the replace.
            val numePeIdVechi = (plan.produseModificate.map { it.first.id to it.second.nume } + neatinse.map { it.id to it.nume })
                .associate { (id, nume) -> id to SheetData.normalizeaza(nume) }
            dao.stergeToateProdusele()
            val produse = (plan.produseNoi + plan.produseModificate.map { it.second } + neatinse).map { p ->
                cuCategorie(p).copy(id = 0)
            }
            dao.insereazaProduse(produse)
            // Associated ids still hold the old ids; point them to the new ids by name.
            val dupaInserare = dao.produseAcum()
            val idNouPeNume = dupaInserare.associate { SheetData.normalizeaza(it.nume) to it.id }
            // Each stored idProdA still holds an old id, which is translated through the old name
            // to the new id. Example: product 7 named Mere, reinserted as 12, turns idProdA 7 into
            // 12.
            val relegate = dupaInserare.mapNotNull { p ->
                val nume = numePeIdVechi[p.idProdA] ?: return@mapNotNull null
                val idNou = idNouPeNume[nume] ?: return@mapNotNull null
                p.copy(idProdA = idNou)
            }
            if (relegate.isNotEmpty()) dao.insereazaProduse(relegate)
            // The sheet's Produs asociat column is applied last and overrides the links carried
            // over by name.
            legaAsociatele(fProduse)
            // adaugate counts every reinserted product, including unchanged ones, and actualizate
            // is always 0 in this mode.
            RezultatImport(
                adaugate = produse.size,
                actualizate = 0,
                sterse = plan.produseLipsaDinFisier.size,
                categoriiCreate = plan.categoriiNoi.size,
                erori = plan.erori,
            )
        } else {
            // New products get id 0 so they receive fresh ids; modified products are written with
            // their stored ids.
            val adaugate = plan.produseNoi.map { p ->
                cuCategorie(p).copy(id = 0)
            }
            dao.insereazaProduse(adaugate)
            val actualizate = plan.produseModificate.map { (_, nou) ->
                cuCategorie(nou)
            }
            dao.insereazaProduse(actualizate)
            legaAsociatele(fProduse)
            RezultatImport(
                adaugate = plan.produseNoi.size,
                actualizate = plan.produseModificate.size,
                sterse = 0,
                categoriiCreate = plan.categoriiNoi.size,
                erori = plan.erori,
            )
        }
    }

    /** Leagă fiecare produs de produsul asociat din coloana „Produs asociat”. */
    private suspend fun legaAsociatele(fProduse: SheetData) {
        // Works on names after all writes are done. When names repeat, the last product wins, and
        // a row that names itself as its associate is skipped.
        val produse = dao.produseAcum()
        val dupaNume = produse.associateBy { SheetData.normalizeaza(it.nume) }
        val modificate = fProduse.rows.mapNotNull { rand ->
            val denumire = fProduse.get(rand, "Denumire")
            val asociat = fProduse.get(rand, "Produs asociat")
            if (denumire.isBlank() || asociat.isBlank()) return@mapNotNull null
            val p = dupaNume[SheetData.normalizeaza(denumire)] ?: return@mapNotNull null
            val la = dupaNume[SheetData.normalizeaza(asociat)] ?: return@mapNotNull null
            if (la.id == p.id) return@mapNotNull null
            p.copy(idProdA = la.id)
        }
        if (modificate.isNotEmpty()) dao.insereazaProduse(modificate)
    }

    /**
     * Recomputes all paths from the database on each call, so categories inserted earlier in the
     * same loop are found.
     */
    private suspend fun gasesteCategorie(cale: String): Long {
        val cheie = CatalogExcel.cheieCale(cale)
        val categorii = dao.categoriiAcum()
        return CatalogExcel.caiPentru(categorii).entries
            .firstOrNull { (_, caleCategorie) -> CatalogExcel.cheieCale(caleCategorie) == cheie }?.key ?: 0L
    }

    /** Aplică pe categoriile existente culoarea, poziția și marcajul de favorită din foaia „Categorii”. */
    private suspend fun actualizeazaCategorii(sursa: File) {
        val foi = citesteFoile(sursa)
        val fCategorii = foi.firstOrNull { potrivire(it.name, "Categorii") } ?: return
        val categorii = dao.categoriiAcum()
        val dupaId = categorii.associateBy { it.id }
        val idDupaCale = CatalogExcel.caiPentru(categorii).entries
            .associate { (id, cale) -> CatalogExcel.cheieCale(cale) to id }

        fCategorii.rows.forEach { rand ->
            var denumire = fCategorii.get(rand, "Denumire")
            if (denumire.isBlank()) return@forEach
            val culoare = culoareValida(fCategorii.get(rand, "Culoare"))
            val pozitie = fCategorii.get(rand, "Pozitie").toIntOrNull()
            // Only "0" or "1" count; any other text leaves the flag as it is.
            val favoritaText = fCategorii.get(rand, "Favorita").trim().takeIf { it == "0" || it == "1" }
            val favorita = favoritaText?.let { it == "1" }

            if (culoare == null && pozitie == null && favorita == null) return@forEach
            val parinte = fCategorii.get(rand, "Categorie parinte")
            if (parinte.isNotBlank()) {
                denumire = "$parinte / $denumire"
            }
            val id = idDupaCale[CatalogExcel.cheieCale(denumire)] ?: return@forEach
            val actuala = dupaId[id] ?: return@forEach
            val dupa = actuala.copy(
                culoare = culoare ?: actuala.culoare,
                pozitiePos = pozitie ?: actuala.pozitiePos,
                favorita = when {
                    // Setting the flag asks cateFavorite(actuala.id) for each row and is refused
                    // once the count reaches MAXIM_FAVORITE; clearing the flag is always allowed.
                    favorita == null -> actuala.favorita
                    // cel mult 5 categorii favorite
                    favorita == true -> dao.cateFavorite(actuala.id) < MAXIM_FAVORITE
                    else -> false
                },
            )
            // Colors are compared ignoring case, so #ff8800 against a stored #FF8800 causes no
            // write.
            if (!dupa.culoare.equals(actuala.culoare, ignoreCase = true) || dupa.pozitiePos != actuala.pozitiePos || dupa.favorita != actuala.favorita) {
                dao.insereaza(dupa)
            }
        }
    }

    /**
     * " #ff8800 " becomes "#FF8800", while "fff" or a non-hex character gives null, which callers
     * treat as no color.
     */
    private fun culoareValida(text: String): String? {
        val curat = text.trim().removePrefix("#")
        if (curat.length != 6 || curat.any { it.digitToIntOrNull(16) == null }) return null
        return "#" + curat.uppercase()
    }

    /**
     * A zip that holds a workbook is read through that inner entry; otherwise the file itself is
     * read as a workbook.
     */
    private fun citesteFoile(sursa: File): List<SheetData> {
        val entry = intrareXlsx(sursa)
        return if (entry == null) {
            sursa.inputStream().use { XlsxReader.read(it) }
        } else {
            ZipFile(sursa).use { zip ->
                zip.getInputStream(zip.getEntry(entry)).use { XlsxReader.read(it) }
            }
        }
    }

    private fun importaPoze(sursa: File) {
        if (intrareXlsx(sursa) == null) return // un xlsx simplu nu aduce poze
        // Every entry under poze/ is imported by its base name, and runCatching keeps one failing
        // photo from stopping the rest.
        ZipFile(sursa).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith(FOLDER_POZE) }
                .forEach { intrare ->
                    val nume = intrare.name.substringAfterLast('/')
                    if (nume.isBlank()) return@forEach
                    runCatching {
                        zip.getInputStream(intrare).use { flux ->
                            PozeProduse.importa(app, flux, nume)
                        }
                    }
                }
        }
    }

    /**
     * Returns null when the file is not a zip, or when it is itself a workbook (it has
     * [Content_Types].xml); otherwise returns the name of the first .xlsx entry.
     */
    private fun intrareXlsx(fisier: File): String? = runCatching {
        ZipFile(fisier).use { zip ->
            if (zip.getEntry("[Content_Types].xml") != null) return@use null
            zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.endsWith(".xlsx", ignoreCase = true) }
                .firstOrNull()?.name
        }
    }.getOrNull()

    private fun copiazaLocal(sursa: Uri): File {
        // Creates the temp file in the cache dir; if the stream cannot be opened, the file is
        // deleted before the throw.
        val local = File.createTempFile("import-", ".bin", app.cacheDir)
        val flux = app.contentResolver.openInputStream(sursa)
            ?: run { local.delete(); throw XlsxReader.XlsxException("Nu am putut citi fișierul ales.") }
        flux.use { local.outputStream().use { os -> it.copyTo(os) } }
        return local
    }

    private fun potrivire(nume: String, asteptat: String) =
        SheetData.normalizeaza(nume) == SheetData.normalizeaza(asteptat)

    /**
     * "12,50 lei" becomes "12.50" and parses to 12.5; "1.234,50" becomes "1.234.50" and gives
     * null.
     */
    private fun numar(text: String): Double? =
        text.replace(',', '.').filter { it.isDigit() || it == '.' || it == '-' }.toDoubleOrNull()

    /** Scriitorul închide fluxul primit; aici închiderea doar golește bufferul, ca arhiva să rămână deschisă. */
    private fun ZipOutputStream.faraInchidere(): OutputStream = object : FilterOutputStream(this) {
        // FilterOutputStream's default array write sends one byte at a time; this override
        // forwards the whole block.
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        override fun close() = flush()
    }

    /**
     * Inside this class, an unqualified FOLDER_POZE means this constant, which has the trailing
     * slash used in entry names.
     */
    companion object {
        private const val FOLDER_POZE = "poze/"
        private const val FIS_FOI = "nomenclator.xlsx"
    }
}
