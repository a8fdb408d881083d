package ro.evvarel.pos

import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product

/** Căutare fără diacritice și fără majuscule pe nume; pe barcode contează
 *  doar prefixul; pe codul intern, oricare parte a lui. */
private fun Product.potrivesteCautarea(text: String): Boolean {
    val q = text.trim()
    if (q.isEmpty()) return true
    // Both sides lose diacritics, so the query "mar" matches the name "Măr".
    if (faraDiacritice(name).contains(faraDiacritice(q), ignoreCase = true)) return true
    // Barcode is matched only as a prefix, case-sensitively.
    if (barcode?.startsWith(q) == true) return true
    return code?.contains(q, ignoreCase = true) == true
}

/** Înlocuiește diacriticele românești (inclusiv formele cu sedilă)
 *  cu litera de bază. */
private fun faraDiacritice(text: String): String = text
    .replace('ă', 'a').replace('Ă', 'A')
    .replace('â', 'a').replace('Â', 'A')
    .replace('î', 'i').replace('Î', 'I')
    .replace('ș', 's').replace('Ș', 'S').replace('ş', 's').replace('Ş', 'S')
    .replace('ț', 't').replace('Ț', 'T').replace('ţ', 't').replace('Ţ', 'T')

/** Categoriile de pe primul nivel (fără părinte), plus „all”. */
fun PosUiState.categoriiRadacina(): List<Category> =
    categories.filter { it.id == "all" || it.parentId.isEmpty() }

fun PosUiState.subcategorii(idParinte: String): List<Category> =
    if (idParinte == "all") emptyList()
    else categories.filter { it.parentId == idParinte }

/** Rădăcina categoriei selectate, găsită urcând prin `parentId`
 *  (cel mult 10 niveluri). */
fun PosUiState.radacinaSelectata(): String {
    var id = selectedCategoryId
    // The 10-step cap ends a parentId cycle; deeper chains return an intermediate id.
    repeat(10) {
        // An unknown id ends the climb and is returned unchanged.
        val cat = categories.find { it.id == id } ?: return id
        if (cat.parentId.isEmpty()) return cat.id
        id = cat.parentId
    }
    return id
}

/** Id-ul categoriei împreună cu ale tuturor descendenților ei
 *  (cel mult 10 treceri); null pentru „all”. */
fun PosUiState.subarbore(id: String): Set<String>? {
    if (id == "all") return null
    val ids = mutableSetOf(id)
    var changed = true
    var pas = 0
    // Each pass adds at least one level of children; the cap bounds the loop on cycles.
    while (changed && pas < 10) {
        changed = false
        categories.forEach { c ->
            if (ids.contains(c.parentId) && ids.add(c.id)) changed = true
        }
        pas++
    }
    return ids
}
