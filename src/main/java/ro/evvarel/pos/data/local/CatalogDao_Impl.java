/*
 * Maps the tables produse, categorii_produse, cote_tva, produse_um and statistici_vanzari onto the
 * CatalogDao suspend functions and Flows through Room and SQLite. The constructor builds entity
 * adapters and shared statements once; they bind ProdusRow, CategorieRow, CotaTvaRow and
 * UnitateRow fields by position into INSERT, UPDATE and DELETE text, and every write except
 * numaraVanzare runs one of them inside its own transaction through CoroutinesRoom.execute.
 * One-shot reads run a SELECT and return a value or a count when the suspend call completes. Flow
 * readers re-run their SELECT whenever Room reports a change to the table they name. The only
 * state is the database handle plus these reusable adapters and statements, and no query result is
 * cached between calls.
 */
package ro.evvarel.pos.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements CatalogDao against one RoomDatabase. Each public method either wraps a write in a
 * transaction or maps cursor rows back into row objects by column name. Column lists and bind
 * positions in the adapters must match the entity fields exactly, or values land in the wrong
 * columns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CatalogDao_Impl implements CatalogDao {
  // Database handle shared by every adapter, statement and query below; transactions begin and end
  // on it, and Flow readers subscribe to its change notifications.
  private final RoomDatabase __db;

  // Adapter behind insereaza(ProdusRow) and insereazaProduse. It binds all 28 produse columns with
  // OR REPLACE, so writing an existing Id overwrites that row completely.
  private final EntityInsertionAdapter<ProdusRow> __insertionAdapterOfProdusRow;

  // Adapter behind insereaza(CategorieRow). Its OR REPLACE statement covers the eight
  // categorii_produse columns.
  private final EntityInsertionAdapter<CategorieRow> __insertionAdapterOfCategorieRow;

  // Adapter for inserting one cote_tva row with OR REPLACE; insereaza(CotaTvaRow) uses it and gets
  // the row id back.
  private final EntityInsertionAdapter<CotaTvaRow> __insertionAdapterOfCotaTvaRow;

  // Second cote_tva adapter with the same columns but OR IGNORE; insereazaCote uses it so that
  // batch inserts leave conflicting rows as they are.
  private final EntityInsertionAdapter<CotaTvaRow> __insertionAdapterOfCotaTvaRow_1;

  // Adapter behind insereazaUnitati. It inserts into produse_um with OR IGNORE, so conflicting
  // rows are skipped rather than replaced.
  private final EntityInsertionAdapter<UnitateRow> __insertionAdapterOfUnitateRow;

  // Deletes a produse row matched on Id alone; sterge(ProdusRow) drives it.
  private final EntityDeletionOrUpdateAdapter<ProdusRow> __deletionAdapterOfProdusRow;

  // Deletes a categorii_produse row by Id; it does not touch produse rows whose IdCat still points
  // at that Id.
  private final EntityDeletionOrUpdateAdapter<CategorieRow> __deletionAdapterOfCategorieRow;

  // Deletes a cote_tva row by Id; produse rows carrying the same CotaTVA text keep it.
  private final EntityDeletionOrUpdateAdapter<CotaTvaRow> __deletionAdapterOfCotaTvaRow;

  // Rewrites every produse column of the row whose Id matches, using UPDATE OR ABORT;
  // actualizeaza(ProdusRow) uses it.
  private final EntityDeletionOrUpdateAdapter<ProdusRow> __updateAdapterOfProdusRow;

  // UPDATE OR ABORT adapter for categorii_produse, keyed on Id.
  private final EntityDeletionOrUpdateAdapter<CategorieRow> __updateAdapterOfCategorieRow;

  // UPDATE OR ABORT adapter for cote_tva, keyed on Id; it changes the TVA text of one row, while
  // redenumesteCota is what carries a text change over to produse.
  private final EntityDeletionOrUpdateAdapter<CotaTvaRow> __updateAdapterOfCotaTvaRow;

  // Reusable DELETE for stergeToateProdusele. It has no parameters, so it is acquired and released
  // without any binding.
  private final SharedSQLiteStatement __preparedStmtOfStergeToateProdusele;

  // Reusable UPDATE that moves produse from one IdCat value to another; mutaProduse binds its two
  // parameters.
  private final SharedSQLiteStatement __preparedStmtOfMutaProduse;

  // Reusable insert of a zero counter into statistici_vanzari for one day and product; creeazaRand
  // uses it.
  private final SharedSQLiteStatement __preparedStmtOfCreeazaRand;

  // Reusable statement that adds one to an existing statistici_vanzari counter; incrementeaza uses
  // it.
  private final SharedSQLiteStatement __preparedStmtOfIncrementeaza;

  // Reusable DELETE of statistici_vanzari rows older than a given day; curataStatistici uses it.
  private final SharedSQLiteStatement __preparedStmtOfCurataStatistici;

  // Reusable UPDATE that rewrites a CotaTVA text across all produse rows; redenumesteCota uses it.
  private final SharedSQLiteStatement __preparedStmtOfRedenumesteCota;

  // Builds all adapters and shared statements up front against the given database. Each SQL string
  // is compiled lazily by Room when first acquired, so a wrong column name only fails when that
  // method first runs.
  public CatalogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter for ProdusRow. Its bind method must list fields in the same order as the
    // column list in createQuery, because parameters are matched by position only.
    this.__insertionAdapterOfProdusRow = new EntityInsertionAdapter<ProdusRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Has 28 parameters in the column order listed. nullif(?, 0) turns an Id of 0 into NULL,
        // so when Id is the integer primary key SQLite picks the next free key instead of storing
        // 0. OR REPLACE deletes a row with a clashing key and writes the new one, so no column
        // keeps its old value.
        return "INSERT OR REPLACE INTO `produse` (`Id`,`Nume`,`Val`,`ValTVA`,`Val2`,`ValTVA2`,`Val3`,`ValTVA3`,`Mon`,`CotaTVA`,`UM`,`Cod`,`CodP`,`IdCat`,`Tip`,`PozitiePOS`,`IdFirma`,`Accize`,`Kg`,`KgBruta`,`Obs1`,`Obs2`,`Obs3`,`Obs4`,`IdProdA`,`IdProdA2`,`LastMod`,`Poza`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProdusRow entity) {
        // Parameter 1 feeds nullif, so a ProdusRow with id 0 becomes a new row, while any other id
        // targets that exact row; for example, id 12 replaces produse row 12.
        statement.bindLong(1, entity.getId());
        // Nume and the six price values after it are bound with no null branch, so ProdusRow must
        // always carry a name. Only the text columns further down can hold SQL NULL.
        statement.bindString(2, entity.getNume());
        statement.bindDouble(3, entity.getValoare());
        statement.bindDouble(4, entity.getValoareCuTva());
        statement.bindDouble(5, entity.getValoare2());
        statement.bindDouble(6, entity.getValoare2CuTva());
        statement.bindDouble(7, entity.getValoare3());
        statement.bindDouble(8, entity.getValoare3CuTva());
        // Each nullable text field follows the same two-way pattern: a null getter stores SQL
        // NULL, and otherwise the string is stored. The readers later check isNull and give back
        // null rather than an empty string.
        if (entity.getMoneda() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMoneda());
        }
        if (entity.getCotaTva() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCotaTva());
        }
        if (entity.getUm() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUm());
        }
        if (entity.getCod() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCod());
        }
        if (entity.getCodBare() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCodBare());
        }
        // IdCategorie goes into IdCat, the column that mutaProduse rewrites and that
        // cateProduseInCategorie counts on. Tip, PozitiePos and IdFirma follow as integers.
        statement.bindLong(14, entity.getIdCategorie());
        statement.bindLong(15, entity.getTip());
        statement.bindLong(16, entity.getPozitiePos());
        statement.bindLong(17, entity.getIdFirma());
        if (entity.getAccize() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getAccize());
        }
        // Kg and KgBruta are stored as doubles with no null branch, so a missing weight can only
        // be represented by a number.
        statement.bindDouble(19, entity.getKg());
        statement.bindDouble(20, entity.getKgBruta());
        if (entity.getObs1() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getObs1());
        }
        if (entity.getObs2() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getObs2());
        }
        if (entity.getObs3() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getObs3());
        }
        if (entity.getObs4() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getObs4());
        }
        statement.bindLong(25, entity.getIdProdA());
        statement.bindLong(26, entity.getIdProdA2());
        if (entity.getLastMod() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getLastMod());
        }
        // Poza is the last of the 28 parameters; adding a column means extending both the column
        // list and this bind sequence at the same position.
        if (entity.getPoza() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getPoza());
        }
      }
    };
    // Insert adapter for CategorieRow. It has eight positional parameters and uses the same nullif
    // rule for an Id of 0.
    this.__insertionAdapterOfCategorieRow = new EntityInsertionAdapter<CategorieRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE, so saving a category whose Id exists swaps the whole row, including Favorita
        // and PozitiePOS.
        return "INSERT OR REPLACE INTO `categorii_produse` (`Id`,`IdCat`,`Nume`,`Dep`,`BF`,`Culoare`,`PozitiePOS`,`Favorita`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CategorieRow entity) {
        statement.bindLong(1, entity.getId());
        // The column IdCat in categorii_produse takes getIdParinte. cateSubcategorii counts
        // categorii_produse rows on this same column, so it points one category row at another.
        statement.bindLong(2, entity.getIdParinte());
        statement.bindString(3, entity.getNume());
        statement.bindLong(4, entity.getDepartament());
        // Dep and BF are plain integers with no null branch.
        statement.bindLong(5, entity.getBonFiscal());
        if (entity.getCuloare() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCuloare());
        }
        statement.bindLong(7, entity.getPozitiePos());
        // SQLite has no boolean type, so Favorita is stored as 1 or 0. cateFavorite matches
        // Favorita = 1, and the readers turn any nonzero value back into true.
        final int _tmp = entity.getFavorita() ? 1 : 0;
        statement.bindLong(8, _tmp);
      }
    };
    // Single-row cote_tva insert. A matching Id is overwritten, and the new row id is handed back
    // to insereaza(CotaTvaRow).
    this.__insertionAdapterOfCotaTvaRow = new EntityInsertionAdapter<CotaTvaRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only three parameters. TVA and Tip are bound with bindString and no null check, so
        // CotaTvaRow must supply both.
        return "INSERT OR REPLACE INTO `cote_tva` (`Id`,`TVA`,`Tip`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CotaTvaRow entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTva());
        statement.bindString(3, entity.getTip());
      }
    };
    // Same binding as the REPLACE adapter above, so both must change together if cote_tva gains a
    // column.
    this.__insertionAdapterOfCotaTvaRow_1 = new EntityInsertionAdapter<CotaTvaRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE skips any row that would break a key or uniqueness constraint. When
        // insereazaCote is given a list whose Ids are already present, the stored rows stay as
        // they were and the rest are added.
        return "INSERT OR IGNORE INTO `cote_tva` (`Id`,`TVA`,`Tip`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CotaTvaRow entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTva());
        statement.bindString(3, entity.getTip());
      }
    };
    // Insert adapter for UnitateRow, used only in batches by insereazaUnitati.
    this.__insertionAdapterOfUnitateRow = new EntityInsertionAdapter<UnitateRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // An Id of 0 becomes NULL through nullif and gets a fresh key. A row that clashes with a
        // constraint is dropped silently instead of failing the batch.
        return "INSERT OR IGNORE INTO `produse_um` (`Id`,`UM`,`UMeFactura`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UnitateRow entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUm());
        // UMeFactura, like UM, is bound as a non-null string.
        statement.bindString(3, entity.getUmEFactura());
      }
    };
    // Delete adapter for ProdusRow. Only the key is bound, so the rest of the entity is ignored.
    this.__deletionAdapterOfProdusRow = new EntityDeletionOrUpdateAdapter<ProdusRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A row is found by Id only, so the other fields of the ProdusRow passed to sterge need
        // not match what is stored. An Id with no row deletes nothing and raises no error.
        return "DELETE FROM `produse` WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProdusRow entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Delete adapter for CategorieRow. It removes only the row itself; subcategories and produse
    // referring to it through IdCat stay in place unless the caller moves them, for example with
    // mutaProduse.
    this.__deletionAdapterOfCategorieRow = new EntityDeletionOrUpdateAdapter<CategorieRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A missing Id is not an error; handle simply reports zero affected rows, which sterge
        // ignores.
        return "DELETE FROM `categorii_produse` WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CategorieRow entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Delete adapter for CotaTvaRow. It is keyed on Id, not on the TVA text, so two rows with the
    // same text are deleted separately.
    this.__deletionAdapterOfCotaTvaRow = new EntityDeletionOrUpdateAdapter<CotaTvaRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `cote_tva` WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CotaTvaRow entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    // Update adapter for ProdusRow. Its bind order mirrors the insert adapter with one extra
    // parameter at the end for the WHERE clause.
    this.__updateAdapterOfProdusRow = new EntityDeletionOrUpdateAdapter<ProdusRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The statement has 29 parameters: 28 SET values in insert order, then the WHERE Id. OR
        // ABORT makes a constraint violation undo this statement and throw, which skips
        // setTransactionSuccessful in actualizeaza so the transaction rolls back.
        return "UPDATE OR ABORT `produse` SET `Id` = ?,`Nume` = ?,`Val` = ?,`ValTVA` = ?,`Val2` = ?,`ValTVA2` = ?,`Val3` = ?,`ValTVA3` = ?,`Mon` = ?,`CotaTVA` = ?,`UM` = ?,`Cod` = ?,`CodP` = ?,`IdCat` = ?,`Tip` = ?,`PozitiePOS` = ?,`IdFirma` = ?,`Accize` = ?,`Kg` = ?,`KgBruta` = ?,`Obs1` = ?,`Obs2` = ?,`Obs3` = ?,`Obs4` = ?,`IdProdA` = ?,`IdProdA2` = ?,`LastMod` = ?,`Poza` = ? WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProdusRow entity) {
        // Id is bound to SET Id here and again at parameter 29 with the same value, so an update
        // never moves a row to another key. A ProdusRow whose Id has no row changes nothing.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getNume());
        statement.bindDouble(3, entity.getValoare());
        statement.bindDouble(4, entity.getValoareCuTva());
        statement.bindDouble(5, entity.getValoare2());
        statement.bindDouble(6, entity.getValoare2CuTva());
        statement.bindDouble(7, entity.getValoare3());
        statement.bindDouble(8, entity.getValoare3CuTva());
        if (entity.getMoneda() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMoneda());
        }
        if (entity.getCotaTva() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCotaTva());
        }
        if (entity.getUm() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUm());
        }
        if (entity.getCod() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCod());
        }
        if (entity.getCodBare() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getCodBare());
        }
        statement.bindLong(14, entity.getIdCategorie());
        statement.bindLong(15, entity.getTip());
        statement.bindLong(16, entity.getPozitiePos());
        statement.bindLong(17, entity.getIdFirma());
        if (entity.getAccize() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getAccize());
        }
        statement.bindDouble(19, entity.getKg());
        statement.bindDouble(20, entity.getKgBruta());
        if (entity.getObs1() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getObs1());
        }
        if (entity.getObs2() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getObs2());
        }
        if (entity.getObs3() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getObs3());
        }
        if (entity.getObs4() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getObs4());
        }
        statement.bindLong(25, entity.getIdProdA());
        statement.bindLong(26, entity.getIdProdA2());
        if (entity.getLastMod() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getLastMod());
        }
        if (entity.getPoza() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getPoza());
        }
        // The WHERE parameter: the same Id as parameter 1, which makes the SET Id assignment a
        // no-op on the key.
        statement.bindLong(29, entity.getId());
      }
    };
    // Update adapter for CategorieRow. It has nine parameters: eight SET values and the WHERE Id.
    this.__updateAdapterOfCategorieRow = new EntityDeletionOrUpdateAdapter<CategorieRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten, so to change only Favorita the caller must pass a
        // CategorieRow that carries the other current values.
        return "UPDATE OR ABORT `categorii_produse` SET `Id` = ?,`IdCat` = ?,`Nume` = ?,`Dep` = ?,`BF` = ?,`Culoare` = ?,`PozitiePOS` = ?,`Favorita` = ? WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CategorieRow entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getIdParinte());
        statement.bindString(3, entity.getNume());
        statement.bindLong(4, entity.getDepartament());
        statement.bindLong(5, entity.getBonFiscal());
        if (entity.getCuloare() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCuloare());
        }
        statement.bindLong(7, entity.getPozitiePos());
        // Favorita is converted to 1 or 0 the same way as on insert, so cateFavorite's Favorita =
        // 1 test sees updated rows correctly.
        final int _tmp = entity.getFavorita() ? 1 : 0;
        statement.bindLong(8, _tmp);
        // Parameter 9 repeats the Id for the WHERE clause.
        statement.bindLong(9, entity.getId());
      }
    };
    // Update adapter for CotaTvaRow. Changing TVA here alters only cote_tva; produse rows with the
    // old text keep it until redenumesteCota is run with the old and new texts.
    this.__updateAdapterOfCotaTvaRow = new EntityDeletionOrUpdateAdapter<CotaTvaRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Four parameters: SET Id, TVA and Tip, then the WHERE Id.
        return "UPDATE OR ABORT `cote_tva` SET `Id` = ?,`TVA` = ?,`Tip` = ? WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CotaTvaRow entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTva());
        statement.bindString(3, entity.getTip());
        // The trailing parameter repeats getId so that the row being updated is the one being
        // written.
        statement.bindLong(4, entity.getId());
      }
    };
    // Statement with no WHERE clause. It empties produse entirely and leaves categorii_produse,
    // cote_tva and statistici_vanzari untouched.
    this.__preparedStmtOfStergeToateProdusele = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM produse";
        return _query;
      }
    };
    // Category move shared by mutaProduse.
    this.__preparedStmtOfMutaProduse = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The new IdCat is parameter 1 and the old one is parameter 2, the reverse of
        // mutaProduse's argument order, so the binding in mutaProduse must keep that swap.
        final String _query = "UPDATE produse SET IdCat = ? WHERE IdCat = ?";
        return _query;
      }
    };
    // The counter seed shared by creeazaRand.
    this.__preparedStmtOfCreeazaRand = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Vanzari is fixed at 0 in the SQL. OR IGNORE means that a second seed for a pair already
        // held under a uniqueness constraint leaves the existing count alone instead of resetting
        // it.
        final String _query = "INSERT OR IGNORE INTO statistici_vanzari (Zi, IdProdus, Vanzari) VALUES (?, ?, 0)";
        return _query;
      }
    };
    // The counter increment shared by incrementeaza.
    this.__preparedStmtOfIncrementeaza = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Vanzari is increased inside SQL, so no read-modify-write happens in Kotlin or Java. If
        // no row matches the day and product, nothing changes, which is why a seed row must exist
        // first.
        final String _query = "UPDATE statistici_vanzari SET Vanzari = Vanzari + 1 WHERE Zi = ? AND IdProdus = ?";
        return _query;
      }
    };
    // The pruning statement shared by curataStatistici.
    this.__preparedStmtOfCurataStatistici = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Zi is compared with <, so the boundary day itself is kept. Because the values are bound
        // as text, the comparison is textual.
        final String _query = "DELETE FROM statistici_vanzari WHERE Zi < ?";
        return _query;
      }
    };
    // Rename statement shared by redenumesteCota.
    this.__preparedStmtOfRedenumesteCota = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Parameter 1 is the new text and parameter 2 the old one. Only exact, case-sensitive
        // matches of the old text are rewritten, because = on text in SQLite is binary by default.
        final String _query = "UPDATE produse SET CotaTVA = ? WHERE CotaTVA = ?";
        return _query;
      }
    };
  }

  // Saves one ProdusRow with insert-or-replace and resumes the caller with the rowid SQLite
  // reports for the written row. For example, an id of 0 in an empty table yields 1 when Id is the
  // integer primary key.
  @Override
  public Object insereaza(final ProdusRow produs, final Continuation<? super Long> $completion) {
    // The flag true tells CoroutinesRoom.execute to run the callable as a write on Room's
    // transaction executor, off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // An explicit transaction around the insert means a failure inside insertAndReturnId
        // leaves nothing written.
        __db.beginTransaction();
        try {
          // insertAndReturnId binds the entity, runs the statement and returns its last inserted
          // rowid.
          final Long _result = __insertionAdapterOfProdusRow.insertAndReturnId(produs);
          // This must come after the insert. endTransaction commits only if
          // setTransactionSuccessful was called, so an exception thrown earlier rolls the insert
          // back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure, so the transaction is always closed and the
          // connection is not left holding it.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or replaces one CategorieRow and returns its rowid, using the same transaction pattern
  // as the ProdusRow overload.
  @Override
  public Object insereaza(final CategorieRow categorie,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfCategorieRow.insertAndReturnId(categorie);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or replaces one CotaTvaRow through the REPLACE adapter, not the IGNORE one, so an
  // existing Id is overwritten, and returns the rowid.
  @Override
  public Object insereaza(final CotaTvaRow cota, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfCotaTvaRow.insertAndReturnId(cota);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes a whole list of ProdusRow in one transaction. Either every row is stored or, if one
  // fails, none are.
  @Override
  public Object insereazaProduse(final List<ProdusRow> produse,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each element is bound and executed in list order with OR REPLACE. If two elements
          // share a nonzero Id, the later one wins. An empty list commits an empty transaction.
          __insertionAdapterOfProdusRow.insert(produse);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds a batch of CotaTvaRow in one transaction, skipping conflicts instead of replacing them.
  @Override
  public Object insereazaCote(final List<CotaTvaRow> cote,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses the IGNORE adapter, unlike insereaza(CotaTvaRow). Within one list, the first
          // element holding a clashing key stays and later duplicates are dropped.
          __insertionAdapterOfCotaTvaRow_1.insert(cote);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds a batch of UnitateRow in one transaction. Rows that clash with a constraint are skipped
  // and the rest are written.
  @Override
  public Object insereazaUnitati(final List<UnitateRow> unitati,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An empty list makes no changes, and the call still completes normally.
          __insertionAdapterOfUnitateRow.insert(unitati);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the produse row with the entity's Id in its own transaction. Rows in
  // statistici_vanzari keyed on that product remain.
  @Override
  public Object sterge(final ProdusRow produs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of deleted rows, 0 or 1 here, and sterge discards it, so
          // callers cannot tell whether anything was removed.
          __deletionAdapterOfProdusRow.handle(produs);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one categorii_produse row by Id. The checks cateProduseInCategorie and
  // cateSubcategorii exist as separate reads for callers to run before this.
  @Override
  public Object sterge(final CategorieRow categorie, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfCategorieRow.handle(categorie);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one cote_tva row by Id. cateProduseCuCota can be used beforehand to see how many
  // produse still carry its text.
  @Override
  public Object sterge(final CotaTvaRow cota, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfCotaTvaRow.handle(cota);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the stored ProdusRow with the same Id in its own transaction. If the Id is absent,
  // nothing is inserted.
  @Override
  public Object actualizeaza(final ProdusRow produs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An OR ABORT violation throws out of handle, so the transaction ends without being
          // marked successful and nothing is kept.
          __updateAdapterOfProdusRow.handle(produs);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Full-row update of a CategorieRow by Id; a constraint failure aborts and rolls back.
  @Override
  public Object actualizeaza(final CategorieRow categorie,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCategorieRow.handle(categorie);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Full-row update of a CotaTvaRow by Id. It does not cascade to produse.CotaTVA.
  @Override
  public Object actualizeaza(final CotaTvaRow cota, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCotaTvaRow.handle(cota);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The body lives in CatalogDao itself; withTransaction suspends until that body finishes,
  // committing only if it returns normally. The DAO calls it makes through CoroutinesRoom.execute
  // join this transaction instead of opening separate ones, so a failure partway through undoes
  // every step.
  @Override
  public Object numaraVanzare(final String zi, final String idProdus,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default implementation inside a single transaction
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> CatalogDao.DefaultImpls.numaraVanzare(CatalogDao_Impl.this, zi, idProdus, __cont), $completion);
  }

  // Removes every produse row in one statement and one transaction.
  @Override
  public Object stergeToateProdusele(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement if it is free, or a fresh one otherwise,
        // so concurrent calls do not overwrite each other's state.
        final SupportSQLiteStatement _stmt = __preparedStmtOfStergeToateProdusele.acquire();
        try {
          // The transaction is opened only after the statement is acquired, and it is nested
          // inside the try whose finally releases the statement.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the count of deleted rows, which is dropped here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement in the outer finally keeps it reusable even when the delete or
          // the commit throws.
          __preparedStmtOfStergeToateProdusele.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reassigns every produse row from category vechi to category nou in a single UPDATE; for
  // example, mutaProduse(3, 7) gives all IdCat 3 rows IdCat 7. Rows in categorii_produse are not
  // touched.
  @Override
  public Object mutaProduse(final long vechi, final long nou,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMutaProduse.acquire();
        int _argIndex = 1;
        // nou goes to parameter 1, which is SET IdCat = ?, and vechi to parameter 2, which is
        // WHERE IdCat = ?. Swapping them would move the rows the other way.
        _stmt.bindLong(_argIndex, nou);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, vechi);
        try {
          __db.beginTransaction();
          try {
            // If no row has IdCat equal to vechi, the update changes nothing and the call still
            // succeeds.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMutaProduse.release(_stmt);
        }
      }
    }, $completion);
  }

  // Makes sure a statistici_vanzari row exists for the given day and product, starting at Vanzari
  // 0. It has to run before incrementeaza for that pair, because the increment alone never creates
  // a row.
  @Override
  public Object creeazaRand(final String zi, final String idProdus,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCreeazaRand.acquire();
        int _argIndex = 1;
        // Zi and IdProdus are both bound as text, so later comparisons on Zi are textual and
        // IdProdus matches exactly.
        _stmt.bindString(_argIndex, zi);
        _argIndex = 2;
        _stmt.bindString(_argIndex, idProdus);
        try {
          __db.beginTransaction();
          try {
            // executeInsert returns the new rowid, or -1 if OR IGNORE skipped the row. The value
            // is not used, so a seed that already exists is a quiet no-op.
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCreeazaRand.release(_stmt);
        }
      }
    }, $completion);
  }

  // Adds one to the Vanzari count of an existing row for the day and product. For example, after
  // creeazaRand the count goes from 0 to 1, and a second call makes it 2.
  @Override
  public Object incrementeaza(final String zi, final String idProdus,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementeaza.acquire();
        int _argIndex = 1;
        // The same two text values as creeazaRand must be passed, because the WHERE clause needs
        // an exact match on both Zi and IdProdus.
        _stmt.bindString(_argIndex, zi);
        _argIndex = 2;
        _stmt.bindString(_argIndex, idProdus);
        try {
          __db.beginTransaction();
          try {
            // Zero affected rows, which happens when the seed row is missing, is not reported, so
            // a sale can go uncounted without any exception.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfIncrementeaza.release(_stmt);
        }
      }
    }, $completion);
  }

  // Prunes statistici_vanzari by deleting every row whose Zi sorts before inainteDe.
  @Override
  public Object curataStatistici(final String inainteDe,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCurataStatistici.acquire();
        int _argIndex = 1;
        // The boundary is compared as text. That ordering is chronological only if Zi values share
        // one fixed-width form with the largest unit first.
        _stmt.bindString(_argIndex, inainteDe);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCurataStatistici.release(_stmt);
        }
      }
    }, $completion);
  }

  // Rewrites CotaTVA from vechi to nou on every produse row that has exactly vechi, so products
  // follow a renamed cote_tva entry.
  @Override
  public Object redenumesteCota(final String vechi, final String nou,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRedenumesteCota.acquire();
        int _argIndex = 1;
        // nou fills SET CotaTVA = ? and vechi fills WHERE CotaTVA = ?. Reversing the binding would
        // rename in the wrong direction.
        _stmt.bindString(_argIndex, nou);
        _argIndex = 2;
        _stmt.bindString(_argIndex, vechi);
        try {
          __db.beginTransaction();
          try {
            // Rows with a NULL CotaTVA never match = ?, so they are left alone.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRedenumesteCota.release(_stmt);
        }
      }
    }, $completion);
  }

  // Live list of all produse. The Flow emits once when collected, then again each time Room's
  // invalidation tracker reports a write to produse.
  @Override
  public Flow<List<ProdusRow>> produse() {
    // Ordering by PozitiePOS first, then Nume, breaks ties on position alphabetically. For
    // example, two rows at position 0 come out as "A…" before "B…".
    final String _sql = "SELECT * FROM produse ORDER BY PozitiePOS, Nume";
    // The query holds no parameters, so 0 arguments are reserved.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag means each re-query runs without a transaction. The table array is what
    // decides which writes trigger a new emission, and writes to other tables do not.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"produse"}, new Callable<List<ProdusRow>>() {
      @Override
      @NonNull
      public List<ProdusRow> call() throws Exception {
        // The cursor is opened without copying and without a cancellation signal, and it is closed
        // in the finally below after every row has been read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once by name before the loop. A missing column throws
          // IllegalArgumentException here instead of failing row by row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfValoare = CursorUtil.getColumnIndexOrThrow(_cursor, "Val");
          final int _cursorIndexOfValoareCuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA");
          final int _cursorIndexOfValoare2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val2");
          final int _cursorIndexOfValoare2CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA2");
          final int _cursorIndexOfValoare3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val3");
          final int _cursorIndexOfValoare3CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA3");
          final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "Mon");
          final int _cursorIndexOfCotaTva = CursorUtil.getColumnIndexOrThrow(_cursor, "CotaTVA");
          final int _cursorIndexOfUm = CursorUtil.getColumnIndexOrThrow(_cursor, "UM");
          final int _cursorIndexOfCod = CursorUtil.getColumnIndexOrThrow(_cursor, "Cod");
          final int _cursorIndexOfCodBare = CursorUtil.getColumnIndexOrThrow(_cursor, "CodP");
          final int _cursorIndexOfIdCategorie = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "Tip");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfIdFirma = CursorUtil.getColumnIndexOrThrow(_cursor, "IdFirma");
          final int _cursorIndexOfAccize = CursorUtil.getColumnIndexOrThrow(_cursor, "Accize");
          final int _cursorIndexOfKg = CursorUtil.getColumnIndexOrThrow(_cursor, "Kg");
          final int _cursorIndexOfKgBruta = CursorUtil.getColumnIndexOrThrow(_cursor, "KgBruta");
          final int _cursorIndexOfObs1 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs1");
          final int _cursorIndexOfObs2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs2");
          final int _cursorIndexOfObs3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs3");
          final int _cursorIndexOfObs4 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs4");
          final int _cursorIndexOfIdProdA = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA");
          final int _cursorIndexOfIdProdA2 = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA2");
          final int _cursorIndexOfLastMod = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMod");
          final int _cursorIndexOfPoza = CursorUtil.getColumnIndexOrThrow(_cursor, "Poza");
          // The list is sized from the row count, so an empty table yields an empty list, never
          // null.
          final List<ProdusRow> _result = new ArrayList<ProdusRow>(_cursor.getCount());
          // moveToNext walks rows in the ORDER BY order, so the list keeps PozitiePOS, Nume
          // ordering.
          while (_cursor.moveToNext()) {
            final ProdusRow _item;
            final long _tmpId;
            // Id, Nume and the price columns are read without isNull checks, matching the insert
            // side, which never binds NULL for them.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final double _tmpValoare;
            _tmpValoare = _cursor.getDouble(_cursorIndexOfValoare);
            final double _tmpValoareCuTva;
            _tmpValoareCuTva = _cursor.getDouble(_cursorIndexOfValoareCuTva);
            final double _tmpValoare2;
            _tmpValoare2 = _cursor.getDouble(_cursorIndexOfValoare2);
            final double _tmpValoare2CuTva;
            _tmpValoare2CuTva = _cursor.getDouble(_cursorIndexOfValoare2CuTva);
            final double _tmpValoare3;
            _tmpValoare3 = _cursor.getDouble(_cursorIndexOfValoare3);
            final double _tmpValoare3CuTva;
            _tmpValoare3CuTva = _cursor.getDouble(_cursorIndexOfValoare3CuTva);
            final String _tmpMoneda;
            // Nullable columns are checked with isNull before getString so that SQL NULL comes
            // back as Java null, mirroring the bindNull branches in the adapters.
            if (_cursor.isNull(_cursorIndexOfMoneda)) {
              _tmpMoneda = null;
            } else {
              _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
            }
            final String _tmpCotaTva;
            if (_cursor.isNull(_cursorIndexOfCotaTva)) {
              _tmpCotaTva = null;
            } else {
              _tmpCotaTva = _cursor.getString(_cursorIndexOfCotaTva);
            }
            final String _tmpUm;
            if (_cursor.isNull(_cursorIndexOfUm)) {
              _tmpUm = null;
            } else {
              _tmpUm = _cursor.getString(_cursorIndexOfUm);
            }
            final String _tmpCod;
            if (_cursor.isNull(_cursorIndexOfCod)) {
              _tmpCod = null;
            } else {
              _tmpCod = _cursor.getString(_cursorIndexOfCod);
            }
            final String _tmpCodBare;
            if (_cursor.isNull(_cursorIndexOfCodBare)) {
              _tmpCodBare = null;
            } else {
              _tmpCodBare = _cursor.getString(_cursorIndexOfCodBare);
            }
            final long _tmpIdCategorie;
            _tmpIdCategorie = _cursor.getLong(_cursorIndexOfIdCategorie);
            final int _tmpTip;
            _tmpTip = _cursor.getInt(_cursorIndexOfTip);
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final long _tmpIdFirma;
            _tmpIdFirma = _cursor.getLong(_cursorIndexOfIdFirma);
            final String _tmpAccize;
            if (_cursor.isNull(_cursorIndexOfAccize)) {
              _tmpAccize = null;
            } else {
              _tmpAccize = _cursor.getString(_cursorIndexOfAccize);
            }
            final double _tmpKg;
            _tmpKg = _cursor.getDouble(_cursorIndexOfKg);
            final double _tmpKgBruta;
            _tmpKgBruta = _cursor.getDouble(_cursorIndexOfKgBruta);
            final String _tmpObs1;
            if (_cursor.isNull(_cursorIndexOfObs1)) {
              _tmpObs1 = null;
            } else {
              _tmpObs1 = _cursor.getString(_cursorIndexOfObs1);
            }
            final String _tmpObs2;
            if (_cursor.isNull(_cursorIndexOfObs2)) {
              _tmpObs2 = null;
            } else {
              _tmpObs2 = _cursor.getString(_cursorIndexOfObs2);
            }
            final String _tmpObs3;
            if (_cursor.isNull(_cursorIndexOfObs3)) {
              _tmpObs3 = null;
            } else {
              _tmpObs3 = _cursor.getString(_cursorIndexOfObs3);
            }
            final String _tmpObs4;
            if (_cursor.isNull(_cursorIndexOfObs4)) {
              _tmpObs4 = null;
            } else {
              _tmpObs4 = _cursor.getString(_cursorIndexOfObs4);
            }
            final long _tmpIdProdA;
            _tmpIdProdA = _cursor.getLong(_cursorIndexOfIdProdA);
            final long _tmpIdProdA2;
            _tmpIdProdA2 = _cursor.getLong(_cursorIndexOfIdProdA2);
            final String _tmpLastMod;
            if (_cursor.isNull(_cursorIndexOfLastMod)) {
              _tmpLastMod = null;
            } else {
              _tmpLastMod = _cursor.getString(_cursorIndexOfLastMod);
            }
            final String _tmpPoza;
            if (_cursor.isNull(_cursorIndexOfPoza)) {
              _tmpPoza = null;
            } else {
              _tmpPoza = _cursor.getString(_cursorIndexOfPoza);
            }
            // Constructor arguments follow the same 28-field order as the adapters. Any reordering
            // in ProdusRow must be matched here and in each other reader.
            _item = new ProdusRow(_tmpId,_tmpNume,_tmpValoare,_tmpValoareCuTva,_tmpValoare2,_tmpValoare2CuTva,_tmpValoare3,_tmpValoare3CuTva,_tmpMoneda,_tmpCotaTva,_tmpUm,_tmpCod,_tmpCodBare,_tmpIdCategorie,_tmpTip,_tmpPozitiePos,_tmpIdFirma,_tmpAccize,_tmpKg,_tmpKgBruta,_tmpObs1,_tmpObs2,_tmpObs3,_tmpObs4,_tmpIdProdA,_tmpIdProdA2,_tmpLastMod,_tmpPoza);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor on each run, while the query object itself stays alive for later
          // re-runs of this Flow.
          _cursor.close();
        }
      }

      // The query is kept for as long as this callable can be re-run by the Flow, and is returned
      // to Room's pool only when the callable is finalized by the garbage collector.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup of a produse row by Id. It completes with the row or null when no row has that
  // Id.
  @Override
  public Object produs(final long id, final Continuation<? super ProdusRow> $completion) {
    final String _sql = "SELECT * FROM produse WHERE Id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // CoroutinesRoom.execute ties this signal to the calling coroutine and cancels it if the
    // coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read without a transaction, on Room's query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProdusRow>() {
      @Override
      @Nullable
      public ProdusRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfValoare = CursorUtil.getColumnIndexOrThrow(_cursor, "Val");
          final int _cursorIndexOfValoareCuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA");
          final int _cursorIndexOfValoare2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val2");
          final int _cursorIndexOfValoare2CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA2");
          final int _cursorIndexOfValoare3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val3");
          final int _cursorIndexOfValoare3CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA3");
          final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "Mon");
          final int _cursorIndexOfCotaTva = CursorUtil.getColumnIndexOrThrow(_cursor, "CotaTVA");
          final int _cursorIndexOfUm = CursorUtil.getColumnIndexOrThrow(_cursor, "UM");
          final int _cursorIndexOfCod = CursorUtil.getColumnIndexOrThrow(_cursor, "Cod");
          final int _cursorIndexOfCodBare = CursorUtil.getColumnIndexOrThrow(_cursor, "CodP");
          final int _cursorIndexOfIdCategorie = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "Tip");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfIdFirma = CursorUtil.getColumnIndexOrThrow(_cursor, "IdFirma");
          final int _cursorIndexOfAccize = CursorUtil.getColumnIndexOrThrow(_cursor, "Accize");
          final int _cursorIndexOfKg = CursorUtil.getColumnIndexOrThrow(_cursor, "Kg");
          final int _cursorIndexOfKgBruta = CursorUtil.getColumnIndexOrThrow(_cursor, "KgBruta");
          final int _cursorIndexOfObs1 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs1");
          final int _cursorIndexOfObs2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs2");
          final int _cursorIndexOfObs3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs3");
          final int _cursorIndexOfObs4 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs4");
          final int _cursorIndexOfIdProdA = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA");
          final int _cursorIndexOfIdProdA2 = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA2");
          final int _cursorIndexOfLastMod = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMod");
          final int _cursorIndexOfPoza = CursorUtil.getColumnIndexOrThrow(_cursor, "Poza");
          final ProdusRow _result;
          // Only the first row is mapped. An Id lookup yields at most one row when Id is unique.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final double _tmpValoare;
            _tmpValoare = _cursor.getDouble(_cursorIndexOfValoare);
            final double _tmpValoareCuTva;
            _tmpValoareCuTva = _cursor.getDouble(_cursorIndexOfValoareCuTva);
            final double _tmpValoare2;
            _tmpValoare2 = _cursor.getDouble(_cursorIndexOfValoare2);
            final double _tmpValoare2CuTva;
            _tmpValoare2CuTva = _cursor.getDouble(_cursorIndexOfValoare2CuTva);
            final double _tmpValoare3;
            _tmpValoare3 = _cursor.getDouble(_cursorIndexOfValoare3);
            final double _tmpValoare3CuTva;
            _tmpValoare3CuTva = _cursor.getDouble(_cursorIndexOfValoare3CuTva);
            final String _tmpMoneda;
            if (_cursor.isNull(_cursorIndexOfMoneda)) {
              _tmpMoneda = null;
            } else {
              _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
            }
            final String _tmpCotaTva;
            if (_cursor.isNull(_cursorIndexOfCotaTva)) {
              _tmpCotaTva = null;
            } else {
              _tmpCotaTva = _cursor.getString(_cursorIndexOfCotaTva);
            }
            final String _tmpUm;
            if (_cursor.isNull(_cursorIndexOfUm)) {
              _tmpUm = null;
            } else {
              _tmpUm = _cursor.getString(_cursorIndexOfUm);
            }
            final String _tmpCod;
            if (_cursor.isNull(_cursorIndexOfCod)) {
              _tmpCod = null;
            } else {
              _tmpCod = _cursor.getString(_cursorIndexOfCod);
            }
            final String _tmpCodBare;
            if (_cursor.isNull(_cursorIndexOfCodBare)) {
              _tmpCodBare = null;
            } else {
              _tmpCodBare = _cursor.getString(_cursorIndexOfCodBare);
            }
            final long _tmpIdCategorie;
            _tmpIdCategorie = _cursor.getLong(_cursorIndexOfIdCategorie);
            final int _tmpTip;
            _tmpTip = _cursor.getInt(_cursorIndexOfTip);
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final long _tmpIdFirma;
            _tmpIdFirma = _cursor.getLong(_cursorIndexOfIdFirma);
            final String _tmpAccize;
            if (_cursor.isNull(_cursorIndexOfAccize)) {
              _tmpAccize = null;
            } else {
              _tmpAccize = _cursor.getString(_cursorIndexOfAccize);
            }
            final double _tmpKg;
            _tmpKg = _cursor.getDouble(_cursorIndexOfKg);
            final double _tmpKgBruta;
            _tmpKgBruta = _cursor.getDouble(_cursorIndexOfKgBruta);
            final String _tmpObs1;
            if (_cursor.isNull(_cursorIndexOfObs1)) {
              _tmpObs1 = null;
            } else {
              _tmpObs1 = _cursor.getString(_cursorIndexOfObs1);
            }
            final String _tmpObs2;
            if (_cursor.isNull(_cursorIndexOfObs2)) {
              _tmpObs2 = null;
            } else {
              _tmpObs2 = _cursor.getString(_cursorIndexOfObs2);
            }
            final String _tmpObs3;
            if (_cursor.isNull(_cursorIndexOfObs3)) {
              _tmpObs3 = null;
            } else {
              _tmpObs3 = _cursor.getString(_cursorIndexOfObs3);
            }
            final String _tmpObs4;
            if (_cursor.isNull(_cursorIndexOfObs4)) {
              _tmpObs4 = null;
            } else {
              _tmpObs4 = _cursor.getString(_cursorIndexOfObs4);
            }
            final long _tmpIdProdA;
            _tmpIdProdA = _cursor.getLong(_cursorIndexOfIdProdA);
            final long _tmpIdProdA2;
            _tmpIdProdA2 = _cursor.getLong(_cursorIndexOfIdProdA2);
            final String _tmpLastMod;
            if (_cursor.isNull(_cursorIndexOfLastMod)) {
              _tmpLastMod = null;
            } else {
              _tmpLastMod = _cursor.getString(_cursorIndexOfLastMod);
            }
            final String _tmpPoza;
            if (_cursor.isNull(_cursorIndexOfPoza)) {
              _tmpPoza = null;
            } else {
              _tmpPoza = _cursor.getString(_cursorIndexOfPoza);
            }
            _result = new ProdusRow(_tmpId,_tmpNume,_tmpValoare,_tmpValoareCuTva,_tmpValoare2,_tmpValoare2CuTva,_tmpValoare3,_tmpValoare3CuTva,_tmpMoneda,_tmpCotaTva,_tmpUm,_tmpCod,_tmpCodBare,_tmpIdCategorie,_tmpTip,_tmpPozitiePos,_tmpIdFirma,_tmpAccize,_tmpKg,_tmpKgBruta,_tmpObs1,_tmpObs2,_tmpObs3,_tmpObs4,_tmpIdProdA,_tmpIdProdA2,_tmpLastMod,_tmpPoza);
          } else {
            // No matching row yields null, which the @Nullable return type allows callers to
            // expect.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is released right after use because this read runs once, unlike the Flow
          // readers, which release it at finalization.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Live search over produse. It emits the rows whose Nume, Cod or CodP contains text, and
  // re-emits after any write to produse.
  @Override
  public Flow<List<ProdusRow>> cauta(final String text) {
    // Each column is tested with LIKE '%' || text || '%', a substring match that SQLite applies
    // case-insensitively to ASCII letters. For example, text "ab" matches a Nume of "Tab" and a
    // Cod of "AB1". A NULL Cod or CodP never matches, and an empty text matches every row because
    // Nume is never NULL. A % or _ inside text acts as a wildcard.
    final String _sql = "\n        SELECT * FROM produse\n        WHERE Nume LIKE '%' || ? || '%'\n           OR Cod  LIKE '%' || ? || '%'\n           OR CodP LIKE '%' || ? || '%'\n        ORDER BY PozitiePOS, Nume\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // The same text is bound three times, once per LIKE, because each ? in the SQL is a separate
    // parameter.
    _statement.bindString(_argIndex, text);
    _argIndex = 2;
    _statement.bindString(_argIndex, text);
    _argIndex = 3;
    _statement.bindString(_argIndex, text);
    // The Flow keeps this statement with its bound text. A new search text needs a new cauta call
    // and a new Flow.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"produse"}, new Callable<List<ProdusRow>>() {
      @Override
      @NonNull
      public List<ProdusRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfValoare = CursorUtil.getColumnIndexOrThrow(_cursor, "Val");
          final int _cursorIndexOfValoareCuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA");
          final int _cursorIndexOfValoare2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val2");
          final int _cursorIndexOfValoare2CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA2");
          final int _cursorIndexOfValoare3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val3");
          final int _cursorIndexOfValoare3CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA3");
          final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "Mon");
          final int _cursorIndexOfCotaTva = CursorUtil.getColumnIndexOrThrow(_cursor, "CotaTVA");
          final int _cursorIndexOfUm = CursorUtil.getColumnIndexOrThrow(_cursor, "UM");
          final int _cursorIndexOfCod = CursorUtil.getColumnIndexOrThrow(_cursor, "Cod");
          final int _cursorIndexOfCodBare = CursorUtil.getColumnIndexOrThrow(_cursor, "CodP");
          final int _cursorIndexOfIdCategorie = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "Tip");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfIdFirma = CursorUtil.getColumnIndexOrThrow(_cursor, "IdFirma");
          final int _cursorIndexOfAccize = CursorUtil.getColumnIndexOrThrow(_cursor, "Accize");
          final int _cursorIndexOfKg = CursorUtil.getColumnIndexOrThrow(_cursor, "Kg");
          final int _cursorIndexOfKgBruta = CursorUtil.getColumnIndexOrThrow(_cursor, "KgBruta");
          final int _cursorIndexOfObs1 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs1");
          final int _cursorIndexOfObs2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs2");
          final int _cursorIndexOfObs3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs3");
          final int _cursorIndexOfObs4 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs4");
          final int _cursorIndexOfIdProdA = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA");
          final int _cursorIndexOfIdProdA2 = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA2");
          final int _cursorIndexOfLastMod = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMod");
          final int _cursorIndexOfPoza = CursorUtil.getColumnIndexOrThrow(_cursor, "Poza");
          final List<ProdusRow> _result = new ArrayList<ProdusRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProdusRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final double _tmpValoare;
            _tmpValoare = _cursor.getDouble(_cursorIndexOfValoare);
            final double _tmpValoareCuTva;
            _tmpValoareCuTva = _cursor.getDouble(_cursorIndexOfValoareCuTva);
            final double _tmpValoare2;
            _tmpValoare2 = _cursor.getDouble(_cursorIndexOfValoare2);
            final double _tmpValoare2CuTva;
            _tmpValoare2CuTva = _cursor.getDouble(_cursorIndexOfValoare2CuTva);
            final double _tmpValoare3;
            _tmpValoare3 = _cursor.getDouble(_cursorIndexOfValoare3);
            final double _tmpValoare3CuTva;
            _tmpValoare3CuTva = _cursor.getDouble(_cursorIndexOfValoare3CuTva);
            final String _tmpMoneda;
            if (_cursor.isNull(_cursorIndexOfMoneda)) {
              _tmpMoneda = null;
            } else {
              _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
            }
            final String _tmpCotaTva;
            if (_cursor.isNull(_cursorIndexOfCotaTva)) {
              _tmpCotaTva = null;
            } else {
              _tmpCotaTva = _cursor.getString(_cursorIndexOfCotaTva);
            }
            final String _tmpUm;
            if (_cursor.isNull(_cursorIndexOfUm)) {
              _tmpUm = null;
            } else {
              _tmpUm = _cursor.getString(_cursorIndexOfUm);
            }
            final String _tmpCod;
            if (_cursor.isNull(_cursorIndexOfCod)) {
              _tmpCod = null;
            } else {
              _tmpCod = _cursor.getString(_cursorIndexOfCod);
            }
            final String _tmpCodBare;
            if (_cursor.isNull(_cursorIndexOfCodBare)) {
              _tmpCodBare = null;
            } else {
              _tmpCodBare = _cursor.getString(_cursorIndexOfCodBare);
            }
            final long _tmpIdCategorie;
            _tmpIdCategorie = _cursor.getLong(_cursorIndexOfIdCategorie);
            final int _tmpTip;
            _tmpTip = _cursor.getInt(_cursorIndexOfTip);
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final long _tmpIdFirma;
            _tmpIdFirma = _cursor.getLong(_cursorIndexOfIdFirma);
            final String _tmpAccize;
            if (_cursor.isNull(_cursorIndexOfAccize)) {
              _tmpAccize = null;
            } else {
              _tmpAccize = _cursor.getString(_cursorIndexOfAccize);
            }
            final double _tmpKg;
            _tmpKg = _cursor.getDouble(_cursorIndexOfKg);
            final double _tmpKgBruta;
            _tmpKgBruta = _cursor.getDouble(_cursorIndexOfKgBruta);
            final String _tmpObs1;
            if (_cursor.isNull(_cursorIndexOfObs1)) {
              _tmpObs1 = null;
            } else {
              _tmpObs1 = _cursor.getString(_cursorIndexOfObs1);
            }
            final String _tmpObs2;
            if (_cursor.isNull(_cursorIndexOfObs2)) {
              _tmpObs2 = null;
            } else {
              _tmpObs2 = _cursor.getString(_cursorIndexOfObs2);
            }
            final String _tmpObs3;
            if (_cursor.isNull(_cursorIndexOfObs3)) {
              _tmpObs3 = null;
            } else {
              _tmpObs3 = _cursor.getString(_cursorIndexOfObs3);
            }
            final String _tmpObs4;
            if (_cursor.isNull(_cursorIndexOfObs4)) {
              _tmpObs4 = null;
            } else {
              _tmpObs4 = _cursor.getString(_cursorIndexOfObs4);
            }
            final long _tmpIdProdA;
            _tmpIdProdA = _cursor.getLong(_cursorIndexOfIdProdA);
            final long _tmpIdProdA2;
            _tmpIdProdA2 = _cursor.getLong(_cursorIndexOfIdProdA2);
            final String _tmpLastMod;
            if (_cursor.isNull(_cursorIndexOfLastMod)) {
              _tmpLastMod = null;
            } else {
              _tmpLastMod = _cursor.getString(_cursorIndexOfLastMod);
            }
            final String _tmpPoza;
            if (_cursor.isNull(_cursorIndexOfPoza)) {
              _tmpPoza = null;
            } else {
              _tmpPoza = _cursor.getString(_cursorIndexOfPoza);
            }
            _item = new ProdusRow(_tmpId,_tmpNume,_tmpValoare,_tmpValoareCuTva,_tmpValoare2,_tmpValoare2CuTva,_tmpValoare3,_tmpValoare3CuTva,_tmpMoneda,_tmpCotaTva,_tmpUm,_tmpCod,_tmpCodBare,_tmpIdCategorie,_tmpTip,_tmpPozitiePos,_tmpIdFirma,_tmpAccize,_tmpKg,_tmpKgBruta,_tmpObs1,_tmpObs2,_tmpObs3,_tmpObs4,_tmpIdProdA,_tmpIdProdA2,_tmpLastMod,_tmpPoza);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in produse(), the three-argument query returns to the pool only when this callable is
      // finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds one produse row whose CodP equals cod exactly, or returns null.
  @Override
  public Object dupaCodBare(final String cod, final Continuation<? super ProdusRow> $completion) {
    // LIMIT 1 with no ORDER BY means that if several rows share a CodP, which one comes back is
    // not defined. cateCuCodBare lets callers prevent such duplicates.
    final String _sql = "SELECT * FROM produse WHERE CodP = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, cod);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProdusRow>() {
      @Override
      @Nullable
      public ProdusRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfValoare = CursorUtil.getColumnIndexOrThrow(_cursor, "Val");
          final int _cursorIndexOfValoareCuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA");
          final int _cursorIndexOfValoare2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val2");
          final int _cursorIndexOfValoare2CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA2");
          final int _cursorIndexOfValoare3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val3");
          final int _cursorIndexOfValoare3CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA3");
          final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "Mon");
          final int _cursorIndexOfCotaTva = CursorUtil.getColumnIndexOrThrow(_cursor, "CotaTVA");
          final int _cursorIndexOfUm = CursorUtil.getColumnIndexOrThrow(_cursor, "UM");
          final int _cursorIndexOfCod = CursorUtil.getColumnIndexOrThrow(_cursor, "Cod");
          final int _cursorIndexOfCodBare = CursorUtil.getColumnIndexOrThrow(_cursor, "CodP");
          final int _cursorIndexOfIdCategorie = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "Tip");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfIdFirma = CursorUtil.getColumnIndexOrThrow(_cursor, "IdFirma");
          final int _cursorIndexOfAccize = CursorUtil.getColumnIndexOrThrow(_cursor, "Accize");
          final int _cursorIndexOfKg = CursorUtil.getColumnIndexOrThrow(_cursor, "Kg");
          final int _cursorIndexOfKgBruta = CursorUtil.getColumnIndexOrThrow(_cursor, "KgBruta");
          final int _cursorIndexOfObs1 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs1");
          final int _cursorIndexOfObs2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs2");
          final int _cursorIndexOfObs3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs3");
          final int _cursorIndexOfObs4 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs4");
          final int _cursorIndexOfIdProdA = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA");
          final int _cursorIndexOfIdProdA2 = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA2");
          final int _cursorIndexOfLastMod = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMod");
          final int _cursorIndexOfPoza = CursorUtil.getColumnIndexOrThrow(_cursor, "Poza");
          final ProdusRow _result;
          // With LIMIT 1 there is at most one row to map.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final double _tmpValoare;
            _tmpValoare = _cursor.getDouble(_cursorIndexOfValoare);
            final double _tmpValoareCuTva;
            _tmpValoareCuTva = _cursor.getDouble(_cursorIndexOfValoareCuTva);
            final double _tmpValoare2;
            _tmpValoare2 = _cursor.getDouble(_cursorIndexOfValoare2);
            final double _tmpValoare2CuTva;
            _tmpValoare2CuTva = _cursor.getDouble(_cursorIndexOfValoare2CuTva);
            final double _tmpValoare3;
            _tmpValoare3 = _cursor.getDouble(_cursorIndexOfValoare3);
            final double _tmpValoare3CuTva;
            _tmpValoare3CuTva = _cursor.getDouble(_cursorIndexOfValoare3CuTva);
            final String _tmpMoneda;
            if (_cursor.isNull(_cursorIndexOfMoneda)) {
              _tmpMoneda = null;
            } else {
              _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
            }
            final String _tmpCotaTva;
            if (_cursor.isNull(_cursorIndexOfCotaTva)) {
              _tmpCotaTva = null;
            } else {
              _tmpCotaTva = _cursor.getString(_cursorIndexOfCotaTva);
            }
            final String _tmpUm;
            if (_cursor.isNull(_cursorIndexOfUm)) {
              _tmpUm = null;
            } else {
              _tmpUm = _cursor.getString(_cursorIndexOfUm);
            }
            final String _tmpCod;
            if (_cursor.isNull(_cursorIndexOfCod)) {
              _tmpCod = null;
            } else {
              _tmpCod = _cursor.getString(_cursorIndexOfCod);
            }
            final String _tmpCodBare;
            if (_cursor.isNull(_cursorIndexOfCodBare)) {
              _tmpCodBare = null;
            } else {
              _tmpCodBare = _cursor.getString(_cursorIndexOfCodBare);
            }
            final long _tmpIdCategorie;
            _tmpIdCategorie = _cursor.getLong(_cursorIndexOfIdCategorie);
            final int _tmpTip;
            _tmpTip = _cursor.getInt(_cursorIndexOfTip);
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final long _tmpIdFirma;
            _tmpIdFirma = _cursor.getLong(_cursorIndexOfIdFirma);
            final String _tmpAccize;
            if (_cursor.isNull(_cursorIndexOfAccize)) {
              _tmpAccize = null;
            } else {
              _tmpAccize = _cursor.getString(_cursorIndexOfAccize);
            }
            final double _tmpKg;
            _tmpKg = _cursor.getDouble(_cursorIndexOfKg);
            final double _tmpKgBruta;
            _tmpKgBruta = _cursor.getDouble(_cursorIndexOfKgBruta);
            final String _tmpObs1;
            if (_cursor.isNull(_cursorIndexOfObs1)) {
              _tmpObs1 = null;
            } else {
              _tmpObs1 = _cursor.getString(_cursorIndexOfObs1);
            }
            final String _tmpObs2;
            if (_cursor.isNull(_cursorIndexOfObs2)) {
              _tmpObs2 = null;
            } else {
              _tmpObs2 = _cursor.getString(_cursorIndexOfObs2);
            }
            final String _tmpObs3;
            if (_cursor.isNull(_cursorIndexOfObs3)) {
              _tmpObs3 = null;
            } else {
              _tmpObs3 = _cursor.getString(_cursorIndexOfObs3);
            }
            final String _tmpObs4;
            if (_cursor.isNull(_cursorIndexOfObs4)) {
              _tmpObs4 = null;
            } else {
              _tmpObs4 = _cursor.getString(_cursorIndexOfObs4);
            }
            final long _tmpIdProdA;
            _tmpIdProdA = _cursor.getLong(_cursorIndexOfIdProdA);
            final long _tmpIdProdA2;
            _tmpIdProdA2 = _cursor.getLong(_cursorIndexOfIdProdA2);
            final String _tmpLastMod;
            if (_cursor.isNull(_cursorIndexOfLastMod)) {
              _tmpLastMod = null;
            } else {
              _tmpLastMod = _cursor.getString(_cursorIndexOfLastMod);
            }
            final String _tmpPoza;
            if (_cursor.isNull(_cursorIndexOfPoza)) {
              _tmpPoza = null;
            } else {
              _tmpPoza = _cursor.getString(_cursorIndexOfPoza);
            }
            _result = new ProdusRow(_tmpId,_tmpNume,_tmpValoare,_tmpValoareCuTva,_tmpValoare2,_tmpValoare2CuTva,_tmpValoare3,_tmpValoare3CuTva,_tmpMoneda,_tmpCotaTva,_tmpUm,_tmpCod,_tmpCodBare,_tmpIdCategorie,_tmpTip,_tmpPozitiePos,_tmpIdFirma,_tmpAccize,_tmpKg,_tmpKgBruta,_tmpObs1,_tmpObs2,_tmpObs3,_tmpObs4,_tmpIdProdA,_tmpIdProdA2,_tmpLastMod,_tmpPoza);
          } else {
            // No row with that code gives null, the normal "not found" result for a scan.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts produse with CodP equal to cod, leaving out the row whose Id is exceptId. For example,
  // if rows 5 and 9 both hold CodP "X", then cateCuCodBare("X", 5) returns 1, meaning row 5 would
  // collide with row 9.
  @Override
  public Object cateCuCodBare(final String cod, final long exceptId,
      final Continuation<? super Integer> $completion) {
    // Id <> ? excludes the row being edited. Passing an id that no row has counts every match.
    final String _sql = "SELECT COUNT(*) FROM produse WHERE CodP = ? AND Id <> ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, cod);
    _argIndex = 2;
    // exceptId is parameter 2; cod is parameter 1 and is bound as text.
    _statement.bindLong(_argIndex, exceptId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns exactly one row, so the else branch to 0 is only a fallback.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Returns 0, the same value as an empty match, so callers cannot tell the two cases
            // apart.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Total number of produse rows as a one-shot count; 0 for an empty table.
  @Override
  public Object cateProduse(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM produse";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot snapshot of produse in the same order as the produse() Flow, for callers that need
  // the list once rather than live updates.
  @Override
  public Object produseAcum(final Continuation<? super List<ProdusRow>> $completion) {
    // Uses the same ordering as produse(), so a snapshot and a Flow emission taken at the same
    // moment list rows identically.
    final String _sql = "SELECT * FROM produse ORDER BY PozitiePOS, Nume";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Returns the list on completion and is not re-run afterwards; later writes are not reflected.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProdusRow>>() {
      @Override
      @NonNull
      public List<ProdusRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfValoare = CursorUtil.getColumnIndexOrThrow(_cursor, "Val");
          final int _cursorIndexOfValoareCuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA");
          final int _cursorIndexOfValoare2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val2");
          final int _cursorIndexOfValoare2CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA2");
          final int _cursorIndexOfValoare3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Val3");
          final int _cursorIndexOfValoare3CuTva = CursorUtil.getColumnIndexOrThrow(_cursor, "ValTVA3");
          final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "Mon");
          final int _cursorIndexOfCotaTva = CursorUtil.getColumnIndexOrThrow(_cursor, "CotaTVA");
          final int _cursorIndexOfUm = CursorUtil.getColumnIndexOrThrow(_cursor, "UM");
          final int _cursorIndexOfCod = CursorUtil.getColumnIndexOrThrow(_cursor, "Cod");
          final int _cursorIndexOfCodBare = CursorUtil.getColumnIndexOrThrow(_cursor, "CodP");
          final int _cursorIndexOfIdCategorie = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "Tip");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfIdFirma = CursorUtil.getColumnIndexOrThrow(_cursor, "IdFirma");
          final int _cursorIndexOfAccize = CursorUtil.getColumnIndexOrThrow(_cursor, "Accize");
          final int _cursorIndexOfKg = CursorUtil.getColumnIndexOrThrow(_cursor, "Kg");
          final int _cursorIndexOfKgBruta = CursorUtil.getColumnIndexOrThrow(_cursor, "KgBruta");
          final int _cursorIndexOfObs1 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs1");
          final int _cursorIndexOfObs2 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs2");
          final int _cursorIndexOfObs3 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs3");
          final int _cursorIndexOfObs4 = CursorUtil.getColumnIndexOrThrow(_cursor, "Obs4");
          final int _cursorIndexOfIdProdA = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA");
          final int _cursorIndexOfIdProdA2 = CursorUtil.getColumnIndexOrThrow(_cursor, "IdProdA2");
          final int _cursorIndexOfLastMod = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMod");
          final int _cursorIndexOfPoza = CursorUtil.getColumnIndexOrThrow(_cursor, "Poza");
          final List<ProdusRow> _result = new ArrayList<ProdusRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProdusRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final double _tmpValoare;
            _tmpValoare = _cursor.getDouble(_cursorIndexOfValoare);
            final double _tmpValoareCuTva;
            _tmpValoareCuTva = _cursor.getDouble(_cursorIndexOfValoareCuTva);
            final double _tmpValoare2;
            _tmpValoare2 = _cursor.getDouble(_cursorIndexOfValoare2);
            final double _tmpValoare2CuTva;
            _tmpValoare2CuTva = _cursor.getDouble(_cursorIndexOfValoare2CuTva);
            final double _tmpValoare3;
            _tmpValoare3 = _cursor.getDouble(_cursorIndexOfValoare3);
            final double _tmpValoare3CuTva;
            _tmpValoare3CuTva = _cursor.getDouble(_cursorIndexOfValoare3CuTva);
            final String _tmpMoneda;
            if (_cursor.isNull(_cursorIndexOfMoneda)) {
              _tmpMoneda = null;
            } else {
              _tmpMoneda = _cursor.getString(_cursorIndexOfMoneda);
            }
            final String _tmpCotaTva;
            if (_cursor.isNull(_cursorIndexOfCotaTva)) {
              _tmpCotaTva = null;
            } else {
              _tmpCotaTva = _cursor.getString(_cursorIndexOfCotaTva);
            }
            final String _tmpUm;
            if (_cursor.isNull(_cursorIndexOfUm)) {
              _tmpUm = null;
            } else {
              _tmpUm = _cursor.getString(_cursorIndexOfUm);
            }
            final String _tmpCod;
            if (_cursor.isNull(_cursorIndexOfCod)) {
              _tmpCod = null;
            } else {
              _tmpCod = _cursor.getString(_cursorIndexOfCod);
            }
            final String _tmpCodBare;
            if (_cursor.isNull(_cursorIndexOfCodBare)) {
              _tmpCodBare = null;
            } else {
              _tmpCodBare = _cursor.getString(_cursorIndexOfCodBare);
            }
            final long _tmpIdCategorie;
            _tmpIdCategorie = _cursor.getLong(_cursorIndexOfIdCategorie);
            final int _tmpTip;
            _tmpTip = _cursor.getInt(_cursorIndexOfTip);
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final long _tmpIdFirma;
            _tmpIdFirma = _cursor.getLong(_cursorIndexOfIdFirma);
            final String _tmpAccize;
            if (_cursor.isNull(_cursorIndexOfAccize)) {
              _tmpAccize = null;
            } else {
              _tmpAccize = _cursor.getString(_cursorIndexOfAccize);
            }
            final double _tmpKg;
            _tmpKg = _cursor.getDouble(_cursorIndexOfKg);
            final double _tmpKgBruta;
            _tmpKgBruta = _cursor.getDouble(_cursorIndexOfKgBruta);
            final String _tmpObs1;
            if (_cursor.isNull(_cursorIndexOfObs1)) {
              _tmpObs1 = null;
            } else {
              _tmpObs1 = _cursor.getString(_cursorIndexOfObs1);
            }
            final String _tmpObs2;
            if (_cursor.isNull(_cursorIndexOfObs2)) {
              _tmpObs2 = null;
            } else {
              _tmpObs2 = _cursor.getString(_cursorIndexOfObs2);
            }
            final String _tmpObs3;
            if (_cursor.isNull(_cursorIndexOfObs3)) {
              _tmpObs3 = null;
            } else {
              _tmpObs3 = _cursor.getString(_cursorIndexOfObs3);
            }
            final String _tmpObs4;
            if (_cursor.isNull(_cursorIndexOfObs4)) {
              _tmpObs4 = null;
            } else {
              _tmpObs4 = _cursor.getString(_cursorIndexOfObs4);
            }
            final long _tmpIdProdA;
            _tmpIdProdA = _cursor.getLong(_cursorIndexOfIdProdA);
            final long _tmpIdProdA2;
            _tmpIdProdA2 = _cursor.getLong(_cursorIndexOfIdProdA2);
            final String _tmpLastMod;
            if (_cursor.isNull(_cursorIndexOfLastMod)) {
              _tmpLastMod = null;
            } else {
              _tmpLastMod = _cursor.getString(_cursorIndexOfLastMod);
            }
            final String _tmpPoza;
            if (_cursor.isNull(_cursorIndexOfPoza)) {
              _tmpPoza = null;
            } else {
              _tmpPoza = _cursor.getString(_cursorIndexOfPoza);
            }
            _item = new ProdusRow(_tmpId,_tmpNume,_tmpValoare,_tmpValoareCuTva,_tmpValoare2,_tmpValoare2CuTva,_tmpValoare3,_tmpValoare3CuTva,_tmpMoneda,_tmpCotaTva,_tmpUm,_tmpCod,_tmpCodBare,_tmpIdCategorie,_tmpTip,_tmpPozitiePos,_tmpIdFirma,_tmpAccize,_tmpKg,_tmpKgBruta,_tmpObs1,_tmpObs2,_tmpObs3,_tmpObs4,_tmpIdProdA,_tmpIdProdA2,_tmpLastMod,_tmpPoza);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Live list of categorii_produse ordered by PozitiePOS then Nume, re-emitted after any write to
  // that table.
  @Override
  public Flow<List<CategorieRow>> categorii() {
    final String _sql = "SELECT * FROM categorii_produse ORDER BY PozitiePOS, Nume";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"categorii_produse"}, new Callable<List<CategorieRow>>() {
      @Override
      @NonNull
      public List<CategorieRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          // The IdCat column is read into the field CategorieRow holds as IdParinte, matching how
          // the adapters bind it.
          final int _cursorIndexOfIdParinte = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfDepartament = CursorUtil.getColumnIndexOrThrow(_cursor, "Dep");
          final int _cursorIndexOfBonFiscal = CursorUtil.getColumnIndexOrThrow(_cursor, "BF");
          final int _cursorIndexOfCuloare = CursorUtil.getColumnIndexOrThrow(_cursor, "Culoare");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfFavorita = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorita");
          final List<CategorieRow> _result = new ArrayList<CategorieRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CategorieRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpIdParinte;
            _tmpIdParinte = _cursor.getLong(_cursorIndexOfIdParinte);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final int _tmpDepartament;
            _tmpDepartament = _cursor.getInt(_cursorIndexOfDepartament);
            final int _tmpBonFiscal;
            _tmpBonFiscal = _cursor.getInt(_cursorIndexOfBonFiscal);
            final String _tmpCuloare;
            if (_cursor.isNull(_cursorIndexOfCuloare)) {
              _tmpCuloare = null;
            } else {
              _tmpCuloare = _cursor.getString(_cursorIndexOfCuloare);
            }
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final boolean _tmpFavorita;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfFavorita);
            // Any nonzero Favorita reads as true, not only 1, while cateFavorite counts only rows
            // where it is exactly 1.
            _tmpFavorita = _tmp != 0;
            _item = new CategorieRow(_tmpId,_tmpIdParinte,_tmpNume,_tmpDepartament,_tmpBonFiscal,_tmpCuloare,_tmpPozitiePos,_tmpFavorita);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot snapshot of categorii_produse in the same order as categorii().
  @Override
  public Object categoriiAcum(final Continuation<? super List<CategorieRow>> $completion) {
    final String _sql = "SELECT * FROM categorii_produse ORDER BY PozitiePOS, Nume";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CategorieRow>>() {
      @Override
      @NonNull
      public List<CategorieRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfIdParinte = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfDepartament = CursorUtil.getColumnIndexOrThrow(_cursor, "Dep");
          final int _cursorIndexOfBonFiscal = CursorUtil.getColumnIndexOrThrow(_cursor, "BF");
          final int _cursorIndexOfCuloare = CursorUtil.getColumnIndexOrThrow(_cursor, "Culoare");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfFavorita = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorita");
          final List<CategorieRow> _result = new ArrayList<CategorieRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CategorieRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpIdParinte;
            _tmpIdParinte = _cursor.getLong(_cursorIndexOfIdParinte);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final int _tmpDepartament;
            _tmpDepartament = _cursor.getInt(_cursorIndexOfDepartament);
            final int _tmpBonFiscal;
            _tmpBonFiscal = _cursor.getInt(_cursorIndexOfBonFiscal);
            final String _tmpCuloare;
            if (_cursor.isNull(_cursorIndexOfCuloare)) {
              _tmpCuloare = null;
            } else {
              _tmpCuloare = _cursor.getString(_cursorIndexOfCuloare);
            }
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final boolean _tmpFavorita;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfFavorita);
            _tmpFavorita = _tmp != 0;
            _item = new CategorieRow(_tmpId,_tmpIdParinte,_tmpNume,_tmpDepartament,_tmpBonFiscal,_tmpCuloare,_tmpPozitiePos,_tmpFavorita);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot lookup of a categorii_produse row by Id. It completes with null when absent.
  @Override
  public Object categorie(final long id, final Continuation<? super CategorieRow> $completion) {
    final String _sql = "SELECT * FROM categorii_produse WHERE Id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CategorieRow>() {
      @Override
      @Nullable
      public CategorieRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfIdParinte = CursorUtil.getColumnIndexOrThrow(_cursor, "IdCat");
          final int _cursorIndexOfNume = CursorUtil.getColumnIndexOrThrow(_cursor, "Nume");
          final int _cursorIndexOfDepartament = CursorUtil.getColumnIndexOrThrow(_cursor, "Dep");
          final int _cursorIndexOfBonFiscal = CursorUtil.getColumnIndexOrThrow(_cursor, "BF");
          final int _cursorIndexOfCuloare = CursorUtil.getColumnIndexOrThrow(_cursor, "Culoare");
          final int _cursorIndexOfPozitiePos = CursorUtil.getColumnIndexOrThrow(_cursor, "PozitiePOS");
          final int _cursorIndexOfFavorita = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorita");
          final CategorieRow _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpIdParinte;
            _tmpIdParinte = _cursor.getLong(_cursorIndexOfIdParinte);
            final String _tmpNume;
            _tmpNume = _cursor.getString(_cursorIndexOfNume);
            final int _tmpDepartament;
            _tmpDepartament = _cursor.getInt(_cursorIndexOfDepartament);
            final int _tmpBonFiscal;
            _tmpBonFiscal = _cursor.getInt(_cursorIndexOfBonFiscal);
            final String _tmpCuloare;
            if (_cursor.isNull(_cursorIndexOfCuloare)) {
              _tmpCuloare = null;
            } else {
              _tmpCuloare = _cursor.getString(_cursorIndexOfCuloare);
            }
            final int _tmpPozitiePos;
            _tmpPozitiePos = _cursor.getInt(_cursorIndexOfPozitiePos);
            final boolean _tmpFavorita;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfFavorita);
            _tmpFavorita = _tmp != 0;
            _result = new CategorieRow(_tmpId,_tmpIdParinte,_tmpNume,_tmpDepartament,_tmpBonFiscal,_tmpCuloare,_tmpPozitiePos,_tmpFavorita);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts produse whose IdCat equals id. A nonzero result shows that rows would still point at a
  // category about to be deleted.
  @Override
  public Object cateProduseInCategorie(final long id, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM produse WHERE IdCat = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts categorii_produse rows flagged Favorita = 1, leaving out exceptId. For example, with
  // favorites 2 and 4, cateFavorite(4) returns 1, which tells a caller how many others are set
  // while editing row 4.
  @Override
  public Object cateFavorite(final long exceptId, final Continuation<? super Integer> $completion) {
    // This query uses != where the others use <>; in SQLite both mean not-equal. Rows with a NULL
    // Favorita are not counted.
    final String _sql = "SELECT COUNT(*) FROM categorii_produse WHERE Favorita = 1 AND Id != ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, exceptId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts categorii_produse rows whose IdCat equals id, the same column that insert and update
  // fill from getIdParinte.
  @Override
  public Object cateSubcategorii(final long id, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM categorii_produse WHERE IdCat = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Live per-product totals from statistici_vanzari for every day from deLaZi onward, re-emitted
  // after any write to that table. For example, rows (d1, P, 3), (d2, P, 2) and (d0, Q, 4) with d0
  // < d1 ≤ d2 and deLaZi = d1 yield one entry, P with 5; Q is left out because its only day is
  // earlier.
  @Override
  public Flow<List<VanzariProdus>> vanzariDeLa(final String deLaZi) {
    // Zi >= ? includes the start day itself and compares as text. GROUP BY gives one row per
    // IdProdus, with no guaranteed order since there is no ORDER BY.
    final String _sql = "\n        SELECT IdProdus AS idProdus, SUM(Vanzari) AS vanzari\n        FROM statistici_vanzari\n        WHERE Zi >= ?\n        GROUP BY IdProdus\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, deLaZi);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"statistici_vanzari"}, new Callable<List<VanzariProdus>>() {
      @Override
      @NonNull
      public List<VanzariProdus> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<VanzariProdus> _result = new ArrayList<VanzariProdus>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VanzariProdus _item;
            final String _tmpIdProdus;
            // Columns are read by position, 0 for idProdus and 1 for the sum, because the aliased
            // SELECT list fixes that order and no column name lookup is done.
            _tmpIdProdus = _cursor.getString(0);
            final int _tmpVanzari;
            // Each group has at least one row, so SUM is not NULL here. The total is read as an
            // int.
            _tmpVanzari = _cursor.getInt(1);
            _item = new VanzariProdus(_tmpIdProdus,_tmpVanzari);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live list of cote_tva ordered by Id, re-emitted after writes to that table.
  @Override
  public Flow<List<CotaTvaRow>> coteTva() {
    // Ordering by Id lists rows in key order, which follows insertion order when ids come from
    // nullif-generated keys.
    final String _sql = "SELECT * FROM cote_tva ORDER BY Id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"cote_tva"}, new Callable<List<CotaTvaRow>>() {
      @Override
      @NonNull
      public List<CotaTvaRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfTva = CursorUtil.getColumnIndexOrThrow(_cursor, "TVA");
          final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "Tip");
          final List<CotaTvaRow> _result = new ArrayList<CotaTvaRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CotaTvaRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTva;
            _tmpTva = _cursor.getString(_cursorIndexOfTva);
            final String _tmpTip;
            _tmpTip = _cursor.getString(_cursorIndexOfTip);
            _item = new CotaTvaRow(_tmpId,_tmpTva,_tmpTip);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live list of produse_um ordered by the UM text, re-emitted after writes to that table.
  @Override
  public Flow<List<UnitateRow>> unitati() {
    // ORDER BY UM sorts with SQLite's default binary collation, so uppercase letters sort before
    // lowercase.
    final String _sql = "SELECT * FROM produse_um ORDER BY UM";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"produse_um"}, new Callable<List<UnitateRow>>() {
      @Override
      @NonNull
      public List<UnitateRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfUm = CursorUtil.getColumnIndexOrThrow(_cursor, "UM");
          final int _cursorIndexOfUmEFactura = CursorUtil.getColumnIndexOrThrow(_cursor, "UMeFactura");
          final List<UnitateRow> _result = new ArrayList<UnitateRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UnitateRow _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpUm;
            _tmpUm = _cursor.getString(_cursorIndexOfUm);
            final String _tmpUmEFactura;
            _tmpUmEFactura = _cursor.getString(_cursorIndexOfUmEFactura);
            _item = new UnitateRow(_tmpId,_tmpUm,_tmpUmEFactura);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts produse whose CotaTVA exactly equals tva. It shows how many rows a delete or rename of
  // that cote_tva text would affect.
  @Override
  public Object cateProduseCuCota(final String tva, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM produse WHERE CotaTVA = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tva);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts cote_tva rows with the given TVA text other than exceptId. For example, editing row 3
  // to a text already held by row 1 returns 1.
  @Override
  public Object cateCoteCuTextul(final String tva, final long exceptId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM cote_tva WHERE TVA = ? AND Id <> ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tva);
    _argIndex = 2;
    _statement.bindLong(_argIndex, exceptId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Total number of cote_tva rows; 0 for an empty table, for example before any insereazaCote
  // batch.
  @Override
  public Object cateCote(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM cote_tva";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, so Room has to supply no type converter instances for this DAO. Every
  // column here maps straight to a Java primitive or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
