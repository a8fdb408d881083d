package ro.evvarel.pos.data

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.VatClass

/**
 * Produs din catalog cu clasa TVA.
 * [stock] = null pentru produsele fără evidență de stoc.
 */
data class Product(
    val id: String,
    val name: String,
    val categoryId: String,
    val price: Money,
    val stock: Int? = null,
    val barcode: String? = null,
    val vatClass: VatClass = VatClass.A,
    /** Indice folosit pentru coloritul produsului. */
    val colorSeed: Int = 0,
    /** Cod intern opțional (null dacă lipsește). */
    val code: String? = null,
    /** Imagine din catalog. */
    val imagine: String? = null,
    /** ID-ul unui produs legat. */
    val linkedId: String? = null,
    /** Culoarea categoriei asociate. */
    val culoareCategorie: String? = null
) {
    /** Stoc redus: cel mult 8 bucăți (doar pentru produsele cu evidență de stoc). */
    val lowStock: Boolean get() = stock != null && stock <= 8
}
