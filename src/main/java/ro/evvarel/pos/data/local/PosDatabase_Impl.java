/*
 * Supplies the concrete SQLite schema behind PosDatabase through Room, covering five tables:
 * produse, categorii_produse, cote_tva, produse_um and statistici_vanzari. createOpenHelper wraps
 * a RoomOpenHelper delegate whose hooks Room calls when the database file is created, opened,
 * migrated or checked, and hands that callback to the configured SQLite open-helper factory. The
 * same five table names are repeated in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so any schema change must be made in all of them,
 * together with the identity hash stored in room_master_table. catalog() lazily builds the single
 * CatalogDao shared by every caller of one database instance.
 */
package ro.evvarel.pos.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class; each instance owns one open helper, one invalidation tracker and at
 * most one CatalogDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PosDatabase_Impl extends PosDatabase {
  // Volatile so that a thread reading a non-null value outside the lock in catalog() sees a fully
  // constructed DAO.
  private volatile CatalogDao _catalogDao;

  // Only builds the helper; no SQL runs until a database is first requested from it, and only then
  // do the delegate hooks below fire.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 5 is the schema version; when an existing file reports a different version, Room runs
    // the configured migrations (or a destructive rebuild if allowed) and then validates the
    // result with onValidateSchema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Columns declared NOT NULL here are exactly the ones flagged notNull true in
        // onValidateSchema, and the nullable TEXT columns are flagged false; changing one side
        // without the other makes every later open fail validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `produse` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Nume` TEXT NOT NULL, `Val` REAL NOT NULL, `ValTVA` REAL NOT NULL, `Val2` REAL NOT NULL, `ValTVA2` REAL NOT NULL, `Val3` REAL NOT NULL, `ValTVA3` REAL NOT NULL, `Mon` TEXT, `CotaTVA` TEXT, `UM` TEXT, `Cod` TEXT, `CodP` TEXT, `IdCat` INTEGER NOT NULL, `Tip` INTEGER NOT NULL, `PozitiePOS` INTEGER NOT NULL, `IdFirma` INTEGER NOT NULL, `Accize` TEXT, `Kg` REAL NOT NULL, `KgBruta` REAL NOT NULL, `Obs1` TEXT, `Obs2` TEXT, `Obs3` TEXT, `Obs4` TEXT, `IdProdA` INTEGER NOT NULL, `IdProdA2` INTEGER NOT NULL, `LastMod` TEXT, `Poza` TEXT)");
        // Each index name, column and ascending order here must match the TableInfo.Index entries
        // in onValidateSchema, because validation compares index sets as well as columns.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_produse_Nume` ON `produse` (`Nume`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_produse_CodP` ON `produse` (`CodP`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_produse_IdCat` ON `produse` (`IdCat`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_produse_PozitiePOS` ON `produse` (`PozitiePOS`)");
        // categorii_produse has its own AUTOINCREMENT Id and a separate IdCat column; both IdCat
        // and Nume get indices that validation checks.
        db.execSQL("CREATE TABLE IF NOT EXISTS `categorii_produse` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `IdCat` INTEGER NOT NULL, `Nume` TEXT NOT NULL, `Dep` INTEGER NOT NULL, `BF` INTEGER NOT NULL, `Culoare` TEXT, `PozitiePOS` INTEGER NOT NULL, `Favorita` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_categorii_produse_IdCat` ON `categorii_produse` (`IdCat`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_categorii_produse_Nume` ON `categorii_produse` (`Nume`)");
        // cote_tva and produse_um have no indices, so their validators expect empty index sets.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cote_tva` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `TVA` TEXT NOT NULL, `Tip` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `produse_um` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `UM` TEXT NOT NULL, `UMeFactura` TEXT NOT NULL)");
        // The composite primary key allows one row per (Zi, IdProdus) pair; a second insert for
        // the same day and product conflicts unless the inserting query chooses a conflict
        // strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS `statistici_vanzari` (`Zi` TEXT NOT NULL, `IdProdus` TEXT NOT NULL, `Vanzari` INTEGER NOT NULL, PRIMARY KEY(`Zi`, `IdProdus`))");
        // Room keeps the schema identity hash in this table and compares it on later opens to
        // detect a schema that no longer matches the code.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE makes re-running creation overwrite the stored hash instead of failing
        // on the existing row; the text must equal the first hash passed to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8bfcdbd381cddf4589cbce77b9510fa')");
      }

      // Used for destructive migration: drops the five data tables but leaves room_master_table,
      // which createAllTables then overwrites when Room recreates the schema.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `produse`");
        db.execSQL("DROP TABLE IF EXISTS `categorii_produse`");
        db.execSQL("DROP TABLE IF EXISTS `cote_tva`");
        db.execSQL("DROP TABLE IF EXISTS `produse_um`");
        db.execSQL("DROP TABLE IF EXISTS `statistici_vanzari`");
        // Reads mCallbacks once into a local; it is null when no callbacks were registered, which
        // the null check covers.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file and only forwards to registered callbacks,
      // so any seed rows must come from those callbacks.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Called on every open, after creation or migration has finished.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker and callbacks run so that both can reach the open
        // database through this instance.
        mDatabase = db;
        // Sets up Room's change tracking for the tables named in createInvalidationTracker, so
        // observed queries are notified when those tables change.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes any FTS content-sync triggers before migrations run, so migration SQL does not
      // collide with them.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs restoring after migrations, so the hook is deliberately empty.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Builds the expected description of each table and compares it with the one read from the
      // file, table by table in a fixed order, returning at the first mismatch. For example, if
      // Poza were missing from produse, the result is invalid and its message names ProdusRow with
      // the expected and found definitions; Room then refuses to open the database.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Column arguments are name, type affinity, notNull, primary-key position (0 means not
        // part of the key) and default value; here only Id carries position 1.
        final HashMap<String, TableInfo.Column> _columnsProduse = new HashMap<String, TableInfo.Column>(28);
        _columnsProduse.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Nume", new TableInfo.Column("Nume", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Val", new TableInfo.Column("Val", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("ValTVA", new TableInfo.Column("ValTVA", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Val2", new TableInfo.Column("Val2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("ValTVA2", new TableInfo.Column("ValTVA2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Val3", new TableInfo.Column("Val3", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("ValTVA3", new TableInfo.Column("ValTVA3", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Mon", new TableInfo.Column("Mon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("CotaTVA", new TableInfo.Column("CotaTVA", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("UM", new TableInfo.Column("UM", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Cod", new TableInfo.Column("Cod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("CodP", new TableInfo.Column("CodP", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("IdCat", new TableInfo.Column("IdCat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Tip", new TableInfo.Column("Tip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("PozitiePOS", new TableInfo.Column("PozitiePOS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("IdFirma", new TableInfo.Column("IdFirma", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Accize", new TableInfo.Column("Accize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Kg", new TableInfo.Column("Kg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("KgBruta", new TableInfo.Column("KgBruta", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Obs1", new TableInfo.Column("Obs1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Obs2", new TableInfo.Column("Obs2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Obs3", new TableInfo.Column("Obs3", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Obs4", new TableInfo.Column("Obs4", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("IdProdA", new TableInfo.Column("IdProdA", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("IdProdA2", new TableInfo.Column("IdProdA2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("LastMod", new TableInfo.Column("LastMod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduse.put("Poza", new TableInfo.Column("Poza", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected foreign-key set is empty, so a file whose produse table has any foreign key
        // fails validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProduse = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProduse = new HashSet<TableInfo.Index>(4);
        _indicesProduse.add(new TableInfo.Index("index_produse_Nume", false, Arrays.asList("Nume"), Arrays.asList("ASC")));
        _indicesProduse.add(new TableInfo.Index("index_produse_CodP", false, Arrays.asList("CodP"), Arrays.asList("ASC")));
        _indicesProduse.add(new TableInfo.Index("index_produse_IdCat", false, Arrays.asList("IdCat"), Arrays.asList("ASC")));
        _indicesProduse.add(new TableInfo.Index("index_produse_PozitiePOS", false, Arrays.asList("PozitiePOS"), Arrays.asList("ASC")));
        // The expected description bundles name, columns, foreign keys and indices; equals
        // compares all four.
        final TableInfo _infoProduse = new TableInfo("produse", _columnsProduse, _foreignKeysProduse, _indicesProduse);
        // Reads the actual table definition from the open file for comparison.
        final TableInfo _existingProduse = TableInfo.read(db, "produse");
        if (!_infoProduse.equals(_existingProduse)) {
          return new RoomOpenHelper.ValidationResult(false, "produse(ro.evvarel.pos.data.local.ProdusRow).\n"
                  + " Expected:\n" + _infoProduse + "\n"
                  + " Found:\n" + _existingProduse);
        }
        // Same check for categorii_produse: eight columns, Id as the only key column, two indices.
        final HashMap<String, TableInfo.Column> _columnsCategoriiProduse = new HashMap<String, TableInfo.Column>(8);
        _columnsCategoriiProduse.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("IdCat", new TableInfo.Column("IdCat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("Nume", new TableInfo.Column("Nume", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("Dep", new TableInfo.Column("Dep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("BF", new TableInfo.Column("BF", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("Culoare", new TableInfo.Column("Culoare", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("PozitiePOS", new TableInfo.Column("PozitiePOS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategoriiProduse.put("Favorita", new TableInfo.Column("Favorita", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategoriiProduse = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategoriiProduse = new HashSet<TableInfo.Index>(2);
        _indicesCategoriiProduse.add(new TableInfo.Index("index_categorii_produse_IdCat", false, Arrays.asList("IdCat"), Arrays.asList("ASC")));
        _indicesCategoriiProduse.add(new TableInfo.Index("index_categorii_produse_Nume", false, Arrays.asList("Nume"), Arrays.asList("ASC")));
        final TableInfo _infoCategoriiProduse = new TableInfo("categorii_produse", _columnsCategoriiProduse, _foreignKeysCategoriiProduse, _indicesCategoriiProduse);
        final TableInfo _existingCategoriiProduse = TableInfo.read(db, "categorii_produse");
        if (!_infoCategoriiProduse.equals(_existingCategoriiProduse)) {
          return new RoomOpenHelper.ValidationResult(false, "categorii_produse(ro.evvarel.pos.data.local.CategorieRow).\n"
                  + " Expected:\n" + _infoCategoriiProduse + "\n"
                  + " Found:\n" + _existingCategoriiProduse);
        }
        // cote_tva expects three columns, with TVA and Tip both TEXT and not null.
        final HashMap<String, TableInfo.Column> _columnsCoteTva = new HashMap<String, TableInfo.Column>(3);
        _columnsCoteTva.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoteTva.put("TVA", new TableInfo.Column("TVA", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCoteTva.put("Tip", new TableInfo.Column("Tip", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCoteTva = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCoteTva = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCoteTva = new TableInfo("cote_tva", _columnsCoteTva, _foreignKeysCoteTva, _indicesCoteTva);
        final TableInfo _existingCoteTva = TableInfo.read(db, "cote_tva");
        if (!_infoCoteTva.equals(_existingCoteTva)) {
          return new RoomOpenHelper.ValidationResult(false, "cote_tva(ro.evvarel.pos.data.local.CotaTvaRow).\n"
                  + " Expected:\n" + _infoCoteTva + "\n"
                  + " Found:\n" + _existingCoteTva);
        }
        // produse_um expects three columns, with UM and UMeFactura both TEXT and not null.
        final HashMap<String, TableInfo.Column> _columnsProduseUm = new HashMap<String, TableInfo.Column>(3);
        _columnsProduseUm.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduseUm.put("UM", new TableInfo.Column("UM", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduseUm.put("UMeFactura", new TableInfo.Column("UMeFactura", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProduseUm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProduseUm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProduseUm = new TableInfo("produse_um", _columnsProduseUm, _foreignKeysProduseUm, _indicesProduseUm);
        final TableInfo _existingProduseUm = TableInfo.read(db, "produse_um");
        if (!_infoProduseUm.equals(_existingProduseUm)) {
          return new RoomOpenHelper.ValidationResult(false, "produse_um(ro.evvarel.pos.data.local.UnitateRow).\n"
                  + " Expected:\n" + _infoProduseUm + "\n"
                  + " Found:\n" + _existingProduseUm);
        }
        // Only table with a composite key: Zi has position 1 and IdProdus position 2, matching the
        // PRIMARY KEY(Zi, IdProdus) order used at creation.
        final HashMap<String, TableInfo.Column> _columnsStatisticiVanzari = new HashMap<String, TableInfo.Column>(3);
        _columnsStatisticiVanzari.put("Zi", new TableInfo.Column("Zi", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatisticiVanzari.put("IdProdus", new TableInfo.Column("IdProdus", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatisticiVanzari.put("Vanzari", new TableInfo.Column("Vanzari", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatisticiVanzari = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatisticiVanzari = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatisticiVanzari = new TableInfo("statistici_vanzari", _columnsStatisticiVanzari, _foreignKeysStatisticiVanzari, _indicesStatisticiVanzari);
        final TableInfo _existingStatisticiVanzari = TableInfo.read(db, "statistici_vanzari");
        if (!_infoStatisticiVanzari.equals(_existingStatisticiVanzari)) {
          return new RoomOpenHelper.ValidationResult(false, "statistici_vanzari(ro.evvarel.pos.data.local.StatisticaVanzareRow).\n"
                  + " Expected:\n" + _infoStatisticiVanzari + "\n"
                  + " Found:\n" + _existingStatisticiVanzari);
        }
        // Reached only when all five tables matched, so the open may proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f8bfcdbd381cddf4589cbce77b9510fa", "b2e5db5f0602e439af8127559e1ddf93");
    // Passes the context, file name and the callback above to the factory; with a null name the
    // factory opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // No shadow tables and no views are declared, so invalidation is tracked only for the five
  // listed tables.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "produse","categorii_produse","cote_tva","produse_um","statistici_vanzari");
  }

  // Empties all five tables but keeps the schema; it must not be called on the main thread and
  // fails fast if it is.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All five deletes share one transaction, so if any delete throws, none of them is committed.
    try {
      super.beginTransaction();
      // DELETE does not reset the AUTOINCREMENT counter; if the highest Id was 120, the next
      // inserted row still gets Id 121.
      _db.execSQL("DELETE FROM `produse`");
      _db.execSQL("DELETE FROM `categorii_produse`");
      _db.execSQL("DELETE FROM `cote_tva`");
      _db.execSQL("DELETE FROM `produse_um`");
      _db.execSQL("DELETE FROM `statistici_vanzari`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed whether the deletes committed or rolled
      // back.
      super.endTransaction();
      // Forces a full WAL checkpoint and closes its cursor right away, so the cleared state is
      // written into the main database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps CatalogDao to the converters it declares, letting Room check that each one was supplied
  // when the database was built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CatalogDao.class, CatalogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so the set is empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations exist; any version change relies on migrations supplied in the
  // configuration.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the fast path skips the lock once the DAO exists, and the second check
  // inside the lock stops two threads from each creating one.
  @Override
  public CatalogDao catalog() {
    if (_catalogDao != null) {
      return _catalogDao;
    } else {
      synchronized(this) {
        if(_catalogDao == null) {
          _catalogDao = new CatalogDao_Impl(this);
        }
        return _catalogDao;
      }
    }
  }
}
