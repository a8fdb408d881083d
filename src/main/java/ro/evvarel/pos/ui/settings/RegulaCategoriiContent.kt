/*
 * Shows one radio row per category; tapping a row writes that category's id into a copy of the
 * rule held in lucruState, and a row is checked while its id equals the stored categorieId.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ro.evvarel.pos.config.RegulaDiscount
import ro.evvarel.pos.data.Category

/**
 * Lista categoriilor ca butoane radio; selecția setează categoria regulii.
 */
@Composable
internal fun RegulaCategoriiContent(
    categorii: List<Category>,
    lucruState: MutableState<RegulaDiscount>,
) {
    for (c in categorii) {
        // Tapping a row always sets the id and never clears it, so tapping the checked row keeps
        // it selected.
        RandBifa(
            text = c.name,
            bifat = lucruState.value.categorieId == c.id,
            onToggle = {
                lucruState.value = lucruState.value.copy(categorieId = c.id)
            },
            radio = true,
        )
    }
}
