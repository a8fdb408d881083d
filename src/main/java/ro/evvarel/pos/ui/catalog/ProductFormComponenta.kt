/*
 * Lets the user link another product to the one being edited and stores the chosen id in the form
 * state. The options are the given products minus the current one, and the helper text changes
 * depending on whether the stored id matches a product in the list.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ro.evvarel.pos.data.local.ProdusRow

@Composable
internal fun ColumnScope.componentaPage(
        stare: ProductFormState,
        produsCurentId: Long,
        produse: List<ProdusRow>,
        ) {
    // Looks up the stored id in the list. If no product has that id, the result is null, which
    // shows an empty value and the general helper text.
    val asociat = produse.firstOrNull { it.id == stare.produsAsociat }
    SearchableSelectField(
        etichetă = "Se adaugă automat pe bon",
        valoare = asociat?.nume ?: "",
        optiuni = produse.filter { it.id != produsCurentId }
            .map { SelectOption(it.id.toString(), it.nume, it.cod) },
        modifier = Modifier.fillMaxWidth(),
        label = "Alege produsul asociat",
        placeholder = "Fără produs asociat",
        helper = if (asociat == null) "La vânzarea acestui produs se adaugă automat pe bon "+
        "și produsul ales aici, cu aceeași cantitate. Cazul obișnuit e taxa SGR."
else "Se adaugă „${asociat.nume}” cu aceeași cantitate, ca linie separată pe bon — "+
        "cu cota ei de TVA, cum cere bonul fiscal.",
        onValueChange = { id -> stare.produsAsociat = id?.toLongOrNull() ?: 0L },
                              )
}
