package ro.evvarel.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cotă TVA (tabela `cotetva`). Textul `tva` este eticheta cotei, copiată pe produs;
 * `tip` este tipul cotei.
 */
@Entity(tableName = "cotetva")
data class CotaTvaRow(
    @PrimaryKey val id: Long = 0,
    val tva: String = "",
    val tip: String = "",
)
