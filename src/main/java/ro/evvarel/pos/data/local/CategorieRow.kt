package ro.evvarel.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Categorie de produs (tabela `categorii`).
 */
@Entity(tableName = "categorii")
data class CategorieRow(
    @PrimaryKey val id: Long = 0,
    val idParinte: Long = 0,
    val nume: String = "",
    val departament: Int = 0,
    val bonFiscal: Int = 1,
    // Cod culoare hex (ex. "#3b82f6"); null → culoare implicită
    val culoare: String? = null,
    // Poziția în ecranul POS
    val pozitiePos: Int = 1000,
    val favorita: Boolean = false,
)
