/*
 * Draws the catalog card's button row during composition: one filled button and two outlined
 * buttons, each tied to one of the three callbacks given to the constructor. The untyped
 * two-argument invoke unpacks the Composer and change mask and calls the typed invoke. That invoke
 * either skips the whole group or emits the buttons, with optional trace markers around them.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ro.evvarel.pos.ui.common.PosButtonsKt

internal class SettingsScreenKtCatalogCard12(
    @JvmField internal val onOpenProducts: Function0<Unit>,
    @JvmField internal val onOpenCategories: Function0<Unit>,
    @JvmField internal val onOpenVat: Function0<Unit>) : Function2<Any?, Any?, Any?> {
    fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when the inputs are unchanged
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The start and end trace calls are each guarded by isTraceInProgress, so they
                // stay paired.
                traceEventStart(-1228394878, changed, -1, "ro.evvarel.pos.ui.settings.CatalogCard.<anonymous>.<anonymous> (SettingsScreen.kt:1022)")
            }
            // The button labels come from lambdas stored in a shared singleton holder rather than
            // being built here.
            PosButtonsKt.PosButton(this.onOpenProducts, null, false, `ComposableSingletons$SettingsScreenKt`.INSTANCE.`getLambda_22$app_release`(), composer, 3072, 6)
            PosButtonsKt.PosOutlinedButton(this.onOpenCategories, null, false, `ComposableSingletons$SettingsScreenKt`.INSTANCE.`getLambda_23$app_release`(), composer, 3072, 6)
            PosButtonsKt.PosOutlinedButton(this.onOpenVat, null, false, `ComposableSingletons$SettingsScreenKt`.INSTANCE.`getLambda_24$app_release`(), composer, 3072, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p2 is accepted as any Number and narrowed to Int; a p1 that is not a Composer throws
        // ClassCastException.
        invoke(p1 as Composer, (p2 as Number).toInt())
        return Unit
    }
}
