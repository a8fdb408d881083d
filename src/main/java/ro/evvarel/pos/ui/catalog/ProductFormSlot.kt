package ro.evvarel.pos.ui.catalog

import androidx.compose.runtime.Composable

import ro.evvarel.pos.data.local.ProdusRow

/**
 * Bara formularului de produs — delegă la [ProductFormBar] cu starea curentă.
 * „Șterge" apare doar dacă există un produs persistat (editare, nu creare).
 */
@Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
internal class ProductFormSlot(
    private val produs: ProdusRow,
    private val stare: ProductFormState,
    private val vm: CatalogViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An id of 0L marks a product that was never saved, so onDelete stays null and no delete
        // is offered.
        ProductFormBar(
            initial = produs,
            stare = stare,
            null,
            onSave = vm::salveaza,
            onDelete = if (produs.id != 0L) vm::sterge else null,
        )
    }
}
