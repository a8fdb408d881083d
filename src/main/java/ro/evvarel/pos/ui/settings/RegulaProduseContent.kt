package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ro.evvarel.pos.config.RegulaDiscount
import ro.evvarel.pos.data.Product

/**
 * Lista produselor filtrate după textul căutat, fiecare cu bifă de comutare
 * în setul de produse al regulii.
 */
@Composable
internal fun RegulaProduseContent(
    produse: List<Product>,
    cautareState: MutableState<String>,
    lucruState: MutableState<RegulaDiscount>,
) {
    // A blank search keeps every product, and matching ignores case. Only the first 200 matches
    // get a row.
    val filtrate = produse.filter { p ->
        cautareState.value.isBlank() ||
            p.name.contains(cautareState.value, ignoreCase = true)
    }.take(200)  // doar primele 200 de rezultate
    for (p in filtrate) {
        // Toggles the id, then assigns a new copy of the rule so the state value actually changes.
        RandBifa(
            text = p.name,
            bifat = p.id in lucruState.value.produseIds,
            onToggle = {
                val nou = if (p.id in lucruState.value.produseIds)
                    lucruState.value.produseIds - p.id
                else
                    lucruState.value.produseIds + p.id
                lucruState.value = lucruState.value.copy(produseIds = nou)
            },
        )
    }
}
