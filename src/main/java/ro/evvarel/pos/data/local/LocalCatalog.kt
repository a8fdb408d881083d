package ro.evvarel.pos.data.local

import kotlin.math.roundToLong

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.fiscal.VatClass

// Conversia rândurilor de catalog → tipurile de domeniu
// ---------------------------------------------------------------------------

/** Bani → lei (Double). */
fun Money.laLei(): Double = bani / 100.0

/**
 * 19.99 * 100 comes out just under 1999 in Double. Rounding yields 1999 bani where truncation
 * would give 1998.
 */
fun Double.laBani(): Money = Money((this * 100).roundToLong())

/**
 * Mapează textul cotei TVA stocat pe produs la o clasă din registrul fiscal,
 * după PosConfig.vatRates (clasă → procent).
 * Null dacă textul e gol sau nu corespunde niciunei cote; un text fără procent
 * se potrivește cu cota fără procent (value == null).
 */
internal fun grupaTva(cota: String?, config: PosConfig): VatClass? {
    val text = cota?.trim().orEmpty()
    if (text.isEmpty()) return null
    // Accepts "19", "19%", "19 %" and a decimal comma: "9,5%" becomes 9.5.
    val procent = text.removeSuffix("%").trim().replace(',', '.').toDoubleOrNull()
    if (procent != null) {
        // Exact Double equality; the first matching class wins. A number with no matching rate
        // returns null and does not fall back to the textual rate.
        return config.vatRates.entries.firstOrNull { it.value == procent }?.key
    }
    // Cotă denumită textual (ex. „SC"): potrivire după cota fără procent.
    return config.vatRates.entries.firstOrNull { it.value == null }?.key
}

/**
 * Grupa pentru vânzare: un text TVA nerecunoscut cade pe VatClass.A.
 */
internal fun grupaTvaPentruVanzare(cota: String?, config: PosConfig): VatClass =
    grupaTva(cota, config) ?: VatClass.A

internal fun CategorieRow.toCategory(): Category = Category(
    id = id.toString(),
    name = nume,
    parentId = if (idParinte == 0L) "" else idParinte.toString(),
    colorHex = culoare?.takeIf { it.isNotBlank() },
    pozitie = pozitiePos,
    favorita = favorita,
)

internal fun ProdusRow.toProduct(config: PosConfig): Product = Product(
    id = id.toString(),
    name = nume,
    categoryId = idCategorie.toString(),
    price = valoareCuTva.laBani(),
    null,
    barcode = codBare?.takeIf { it.isNotBlank() },
    vatClass = grupaTvaPentruVanzare(cotaTva, config),
    departament = idCategorie.toInt(),
    cod = cod?.takeIf { it.isNotBlank() },
    poza = poza?.takeIf { it.isNotBlank() },
    idProdA = idProdA.takeIf { it > 0L }?.toString(),
)
