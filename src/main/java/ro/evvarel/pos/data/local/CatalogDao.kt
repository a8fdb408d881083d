package ro.evvarel.pos.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Accesul la catalog: produse, categorii, cote TVA, unități și statistici de vânzări.
 */
@Dao
interface CatalogDao {

    // ---- Catalog ----

    @Query("SELECT * FROM produse ORDER BY CASE WHEN pozitie IS NULL THEN 1 ELSE 0 END, pozitie, nume")
    fun produse(): Flow<List<ProdusRow>>

    /**
     * NULL positions sort after every numbered one. Equal positions fall back to alphabetical name
     * order.
     */
    @Query("SELECT * FROM categorii ORDER BY CASE WHEN pozitiePos IS NULL THEN 1 ELSE 0 END, pozitiePos, nume")
    fun categorii(): Flow<List<CategorieRow>>

    @Query("SELECT * FROM produse WHERE id = :id")
    suspend fun produs(id: Long): ProdusRow?

    @Query("SELECT * FROM produse WHERE codbare = :cod LIMIT 1")
    suspend fun dupaCodBare(cod: String): ProdusRow?

    @Query("SELECT * FROM categorii WHERE id = :id")
    suspend fun categorie(id: Long): CategorieRow?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insereaza(produs: ProdusRow): Long

    /**
     * Matches by primary key; a row whose id is absent updates nothing.
     */
    @Update
    suspend fun actualizeaza(produs: ProdusRow)

    // Șterge efectiv înregistrarea.
    @Delete
    suspend fun sterge(produs: ProdusRow)

    // Mută toate produsele dintr-o categorie în alta.
    @Query("UPDATE produse SET idcategorie = :nou WHERE idcategorie = :vechi")
    suspend fun mutaProduse(vechi: Long, nou: Long)

    /**
     * ABORT makes inserting an id already in the table throw instead of overwriting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insereaza(categorie: CategorieRow): Long

    @Update
    suspend fun actualizeaza(categorie: CategorieRow)

    @Delete
    suspend fun sterge(categorie: CategorieRow)

    /**
     * REPLACE overwrites any existing product with the same id, so a bulk load can refresh rows in
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insereazaProduse(produse: List<ProdusRow>)

    @Query("DELETE FROM produse")
    suspend fun stergeToateProdusele()

    // ---- Cote TVA (tabela `cotetva`) ----

    @Query("SELECT * FROM cotetva ORDER BY id")
    fun coteTva(): Flow<List<CotaTvaRow>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insereaza(cota: CotaTvaRow): Long

    @Update
    suspend fun actualizeaza(cota: CotaTvaRow)

    @Delete
    suspend fun sterge(cota: CotaTvaRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insereazaCote(cote: List<CotaTvaRow>)

    /**
     * Exact text comparison, so "19" and "19%" are counted as different rates.
     */
    @Query("SELECT COUNT(*) FROM produse WHERE cotatva = :tva")
    suspend fun cateProduseCuCota(tva: String): Int

    // Redenumirea textului cotei propagă textul nou peste toate produsele care aveau textul vechi.
    @Query("UPDATE produse SET cotatva = :nou WHERE cotatva = :vechi")
    suspend fun redenumesteCota(vechi: String, nou: String)

    // ---- Vânzări — contoare de vânzări zilnice per produs ----

    @Query("SELECT denumire, SUM(nr) AS cantitate FROM statistici WHERE data >= :deLaZi GROUP BY denumire")
    fun vanzariDeLa(deLaZi: String): Flow<List<VanzariProdus>>

    // Șterge rândurile de statistici din zilele de dinaintea datei date.
    @Query("DELETE FROM statistici WHERE data < :inainteDe")
    suspend fun curataStatistici(inainteDe: String)

    @Query("SELECT COUNT(*) FROM categorii WHERE idparinte = :id")
    suspend fun cateSubcategorii(id: Long): Int

    @Query("SELECT COUNT(*) FROM produse WHERE idcategorie = :id")
    suspend fun cateProduseInCategorie(id: Long): Int

    @Query("SELECT COUNT(*) FROM produse")
    suspend fun cateProduse(): Int

    @Query("SELECT COUNT(*) FROM cotetva")
    suspend fun cateCote(): Int

    // Câte alte categorii (în afară de cea dată) sunt marcate favorite.
    @Query("SELECT COUNT(*) FROM categorii WHERE favorita = 1 AND id != :exceptId")
    suspend fun cateFavorite(exceptId: Long): Int

    // Alt produs are același cod de bare?
    // (id = 0 la produs nou → nu se exceptează nimic.)
    @Query("SELECT COUNT(*) FROM produse WHERE codbare = :cod AND id != :exceptId")
    suspend fun cateCuCodBare(cod: String, exceptId: Long): Int

    // Alte cote cu același text de etichetă?
    @Query("SELECT COUNT(*) FROM cotetva WHERE tva = :tva AND id != :exceptId")
    suspend fun cateCoteCuTextul(tva: String, exceptId: Long): Int

    @Query("SELECT * FROM unitati ORDER BY id")
    fun unitati(): Flow<List<UnitateRow>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insereazaUnitati(unitati: List<UnitateRow>)

    // Contoarele zilnice: creează rândul (0) doar dacă lipsește, apoi incrementează.
    @Query("INSERT OR IGNORE INTO statistici (data, denumire, nr) VALUES (:zi, :idProdus, 0)")
    suspend fun creeazaRand(zi: String, idProdus: String)

    @Query("UPDATE statistici SET nr = nr + 1 WHERE data = :zi AND denumire = :idProdus")
    suspend fun incrementeaza(zi: String, idProdus: String)

    /**
     * Creating the row first guarantees the UPDATE has a row to hit. On the first sale of a day
     * the row starts at 0 and becomes 1. On later sales the INSERT OR IGNORE changes nothing and
     * the counter just grows.
     */
    suspend fun numaraVanzare(zi: String, idProdus: String) {
        creeazaRand(zi, idProdus)
        // Must run after creeazaRand. Run first on a new day, it matches no row and that sale is
        // never counted.
        incrementeaza(zi, idProdus)
    }

    // ---- Citiri instantanee (fără Flow) ----

    @Query("SELECT * FROM produse ORDER BY CASE WHEN pozitie IS NULL THEN 1 ELSE 0 END, pozitie, nume")
    suspend fun produseAcum(): List<ProdusRow>

    /**
     * Uses the same ordering as categorii(), so snapshot and Flow list categories identically.
     */
    @Query("SELECT * FROM categorii ORDER BY CASE WHEN pozitiePos IS NULL THEN 1 ELSE 0 END, pozitiePos, nume")
    suspend fun categoriiAcum(): List<CategorieRow>

    // ---- Căutare ----

    @Query(
        "SELECT * FROM produse WHERE LOWER(nume) LIKE '%' || LOWER(:text) || '%' " +
            "OR codbare LIKE :text || '%'",
    )
    /**
     * Names match anywhere, ignoring case. Barcodes match only as a prefix, with case as stored.
     * '%' and '_' typed in text act as wildcards. Empty text matches every product with a non-null
     * name.
     */
    fun cauta(text: String): Flow<List<ProdusRow>>
}
