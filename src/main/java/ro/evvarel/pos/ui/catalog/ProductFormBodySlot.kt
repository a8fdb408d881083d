/*
 * Renders the body of the product form as a composable function that takes the content padding. On
 * each call it reads the current values of the category tree, VAT rates, units, products, edited
 * product and duplicate-barcode flag. It passes them to ProductFormBody together with the form
 * state, the configured currency and the scan and manage callbacks.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.local.CotaTvaRow
import ro.evvarel.pos.data.local.NodCategorie
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.data.local.UnitateRow

/**
 * Corpul formularului de produs — colectează stările și
 * delegă la [ProductFormBody].
 */
@Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
internal class ProductFormBodySlot(
    private val stare: ProductFormState,
    private val config: PosConfig,
    private val scaneaza: ((String) -> Unit) -> Unit,
    private val onManageCategories: () -> Unit,
    private val onManageVat: () -> Unit,
    private val arbore: State<List<NodCategorie>>,
    private val cote: State<List<CotaTvaRow>>,
    private val unitati: State<List<UnitateRow>>,
    private val produse: State<List<ProdusRow>>,
    private val editat: State<ProdusRow?>,
    private val duplicat: State<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * The State holders are read here, inside composition, so the body recomposes whenever any of
     * these lists or flags changes.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // When no product is being edited, the id falls back to 0, so creating a new product
        // passes produsCurentId = 0.
        val produsId = editat.value?.id ?: 0L
        // The incoming padding is applied after fillMaxSize, so the form fills the slot and its
        // content is inset by that padding.
        ProductFormBody(
            stare = stare,
            categorii = arbore.value,
            cote = cote.value,
            unitati = unitati.value,
            produse = produse.value,
            produsCurentId = produsId,
            moneda = config.currency,
            codBareDuplicat = duplicat.value,
            onScan = scaneaza,
            onManageCategories = onManageCategories,
            onManageVat = onManageVat,
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}
