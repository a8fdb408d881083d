package ro.evvarel.pos.xlsx

import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.ProdusRow

/**
 * Nomenclatorul ca fișier `.xlsx` — o foaie de produse și una de categorii.
 */
object CatalogExcel {

    /** Numele fișierului cu nomenclatorul. */
    const val FISIER_XLSX = "nomenclator.xlsx"

    /** Separatorul dintre segmentele căii unei categorii (Lemn / Mere). */
    const val SEPARATOR_CALE = " / "

    /** Folderul în care stau pozele produselor. */
    const val FOLDER_POZE = "poze"

    // Numele foilor din fișier.
    const val FOAIE_PRODUSE = "Produse"
    const val FOAIE_CATEGORII = "Categorii"

    // Antetul foii de produse, în ordinea coloanelor.
    val CAP_PRODUSE = listOf(
        Col.COD, Col.COD_BARE, Col.DENUMIRE, Col.CATEGORIE, Col.PRET, Col.PRET_FARA,
        Col.COTA, Col.UM, Col.POZITIE, Col.ASOCIAT, Col.POZA,
    )
    /** Antetul foii de categorii, în ordinea coloanelor. */
    val CAP_CATEGORII = listOf(
        Col.CAT_NUME, Col.CAT_PARINTE, Col.CAT_DEP, Col.CAT_BF, Col.CAT_CULOARE, Col.CAT_POZITIE,
        Col.CAT_FAVORITA,
    )

    // Antetele coloanelor.
    object Col {
        const val COD = "Cod"
        const val COD_BARE = "Cod de bare"
        const val DENUMIRE = "Denumire"
        const val CATEGORIE = "Categorie"
        const val PRET = "Pret cu TVA"
        const val PRET_FARA = "Pret fara TVA"
        const val COTA = "Cota TVA"
        const val UM = "UM"
        const val POZITIE = "Pozitie POS"
        const val ASOCIAT = "Produs asociat"
        // Same header text as DENUMIRE; each belongs to a different sheet.
        const val CAT_NUME = "Denumire"
        const val CAT_PARINTE = "Categorie parinte"
        const val CAT_DEP = "Departament fiscal"
        const val CAT_BF = "Pe bon fiscal"
        const val CAT_CULOARE = "Culoare"
        const val CAT_POZITIE = "Pozitie"
        const val CAT_FAVORITA = "Favorita"
        /** Calea fișierului de poză. */
        const val POZA = "Imagine"
    }

    /**
     * Foaia plată a Produselor — calea categoriei (Lemn / Mere) în loc de id-ul ei, iar produsul
     * asociat prin denumire. [caiCategorii] vine de la apelant, ca să fie calculată o singură dată.
     */
    fun foaieProduse(produse: List<ProdusRow>, caiCategorii: Map<Long, String>): Sheet {
        // With duplicate ids the last product wins; an associated id not found gives an empty
        // cell.
        val denumirePentru = produse.associate { it.id to it.nume }
        val randuri = produse.map { p ->
            listOf(
                Cell.of(p.cod),
                Cell.of(p.codBare),
                Cell.of(p.nume),
                Cell.of(caiCategorii[p.idCategorie].orEmpty()),
                Cell.of(p.valoareCuTva),
                Cell.of(p.valoare),
                Cell.of(p.cotaTva),
                Cell.of(p.um),
                Cell.of(p.pozitiePos),
                Cell.of(denumirePentru[p.idProdA].orEmpty()),
                Cell.of(p.poza),
            )
        }
        return Sheet(FOAIE_PRODUSE, CAP_PRODUSE, randuri)
    }

    /**
     * Foaia plată a Categoriilor — calea părintelui, nu id-ul.
     */
    fun foaieCategorii(categorii: List<CategorieRow>): Sheet {
        // With duplicate ids the last row wins.
        val dupaId = categorii.associateBy { it.id }
        // Sorted by POS position, then by name, so equal positions still come out in a fixed
        // order.
        val randuri = categorii.sortedWith(compareBy({ it.pozitiePos }, { it.nume })).map { c ->
            val parinte = dupaId[c.idParinte]
            listOf(
                Cell.of(c.nume),
                Cell.of(parinte?.let { cale(it, dupaId) }.orEmpty()),
                Cell.of(c.departament),
                Cell.of(if (c.bonFiscal != 0) 1 else 0),
                Cell.of(c.culoare),
                Cell.of(c.pozitiePos),
                Cell.of(if (c.favorita) 1 else 0),
            )
        }
        return Sheet(FOAIE_CATEGORII, CAP_CATEGORII, randuri)
    }

    /** Calea unei categorii — din rădăcină până la ea, cu „ / “ între segmente. */
    fun cale(c: CategorieRow, dupaId: Map<Long, CategorieRow>): String {
        val segmente = mutableListOf(c.nume)
        var părinte = dupaId[c.idParinte]
        // At most ten ancestors are prepended, so a path has at most eleven segments and a deeper
        // chain loses its topmost levels.
        var pas = 0
        while (părinte != null && pas < 10) {   // plafon, ca un ciclu de părinți să nu blocheze bucla
            // Prepending keeps the root first: Mere under Lemn gives "Lemn / Mere".
            segmente.add(0, părinte.nume)
            părinte = dupaId[părinte.idParinte]
            pas++
        }
        return segmente.joinToString(SEPARATOR_CALE)
    }

    /** Căile tuturor categoriilor: `id → cale` (Lemn / Mere). */
    fun caiPentru(categorii: List<CategorieRow>): Map<Long, String> {
        // Built once and shared by every cale call instead of rebuilt per category.
        val dupaId = categorii.associateBy { it.id }
        return categorii.associate { it.id to cale(it, dupaId) }
    }

    /** Cheia normalizată a unei căi — segmentele nevide, fără spații la capete, normalizate și unite cu „/”. */
    fun cheieCale(cale: String): String =
        cale.split('/').map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString("/") { SheetData.normalizeaza(it) }
}
