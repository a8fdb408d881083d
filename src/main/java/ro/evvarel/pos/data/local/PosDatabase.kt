/*
 * Provides one shared Room database for the POS catalog, stored in the file "pos-catalog.db". The
 * companion creates it lazily in get under a lock and registers four migrations that step older
 * schemas from version 1 up to 5. It also holds default VAT-rate and unit lists as plain
 * constants.
 */
package ro.evvarel.pos.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Baza de date locală Room, cu migrări explicite între versiunile de schemă.
 */
abstract class PosDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao

    companion object {
        @Volatile private var instance: PosDatabase? = null

        /** Culoarea categoriei și poza produsului. */
        val MIGRARE_1_2 = object : Migration(1, 2) {
            // Room runs this only when opening a version-1 file; both new columns are nullable, so
            // existing rows get NULL.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE categorii_produse ADD COLUMN Culoare TEXT")
                db.execSQL("ALTER TABLE produse ADD COLUMN Poza TEXT")
            }
        }

        /** Poziția categoriei în grila POS. */
        val MIGRARE_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL needs the DEFAULT so SQLite can fill rows that already exist; 1000
                // matches the pozitiePos default in ProdusRow.
                db.execSQL("ALTER TABLE categorii_produse ADD COLUMN PozitiePOS INTEGER NOT NULL DEFAULT 1000")
            }
        }

        /** Statistici de vânzări agregate (zi × produs). */
        val MIGRARE_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps this step from failing when the table is already present;
                // the composite key allows one row per day and product.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS statistici_vanzari (\n" +
                        "    Zi TEXT NOT NULL,\n" +
                        "    IdProdus TEXT NOT NULL,\n" +
                        "    Vanzari INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(Zi, IdProdus)\n" +
                        ")",
                )
            }
        }

        /** Flag de "Favorită" pe categorie. */
        val MIGRARE_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing categories start as not favorite, stored as 0.
                db.execSQL("ALTER TABLE categorii_produse ADD COLUMN Favorita INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Cotele de TVA implicite. */
        val COTE_IMPLICITE: List<CotaTvaRow> = listOf(
            CotaTvaRow(1L, "Neplatitor de TVA"),
            CotaTvaRow(2L, "0%"),
            CotaTvaRow(3L, "5%"),
            CotaTvaRow(4L, "9%"),
            CotaTvaRow(5L, "19%"),
            CotaTvaRow(6L, "Scutit"),
            CotaTvaRow(7L, "Scutit cu drept de deducere"),
            CotaTvaRow(8L, "Scutit fara drept de deducere"),
            CotaTvaRow(9L, "Taxare inversa"),
            CotaTvaRow(10L, "Inclus"),
            CotaTvaRow(11L, "21%"),
            CotaTvaRow(12L, "11%"),
        )

        /** Unitățile de măsură implicite, cu codurile lor standard. */
        val UNITATI_IMPLICITE: List<UnitateRow> = listOf(
            UnitateRow(1L, "buc", "H87"),
            UnitateRow(2L, "kg", "KGM"),
            UnitateRow(3L, "l", "LTR"),
            UnitateRow(4L, "m", "MTR"),
            UnitateRow(5L, "mp", "MTK"),
            UnitateRow(6L, "set", "SET"),
            UnitateRow(7L, "ora", "HUR"),
            UnitateRow(8L, "pachet", "PK"),
        )

        /**
         * The first check skips the lock once the instance exists; the second, inside the lock,
         * stops two threads that both saw null from building two instances.
         */
        fun get(context: Context): PosDatabase =
            instance ?: synchronized(this) {
                // The application context is passed so the singleton does not hold an Activity.
                instance ?: build(context.applicationContext).also { instance = it }
            }

        /**
         * A file at version 2 runs 2→3, 3→4 and 4→5 in order; with no migration path and no
         * fallback set, Room throws when it opens the file.
         */
        private fun build(context: Context): PosDatabase =
            Room.databaseBuilder(context, PosDatabase::class.java, "pos-catalog.db")
                .addMigrations(
                    MIGRARE_1_2,
                    MIGRARE_2_3,
                    MIGRARE_3_4,
                    MIGRARE_4_5,
                )
                .build()
    }
}
