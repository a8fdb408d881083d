/*
 * Draws one lazy-grid cell for a table. It casts the item at the given index to ObiectSala, looks
 * up that table's order in comenzi, derives the table state with stareMasa and draws a CardMasa.
 * The click callback is a remembered DeschideMasaAction, so recomposition reuses the same instance
 * until actions or the table changes.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.ui.PosActions

class ItemsContentAdapter(
    private val items: List<Any>,
    private val config: PosConfig,
    private val actions: PosActions,
    private val comenzi: Map<ObiectSala, Order>
) : ((LazyGridItemScope, Int, Composer, Int) -> Unit) {
    override operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var changed = changed
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // If the caller left these bits unset, the composer's own check fills them in: 0x4 if
        // itemScope changed, 0x2 if not.
        if ((changed and 0x6) == 0) {
            changed =
                changed or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        // This fills the bits for index the same way: 0x20 if it changed, 0x10 if not.
        if ((changed and 0x30) == 0) {
            changed =
                changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The cell is skipped only when the masked bits equal 0x92 exactly and the composer allows
        // skipping. For example, scope unchanged (0x2), index unchanged (0x10), 0x80 set and 0x1
        // clear.
        if ((changed and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
                )
            }
            // This throws if the item at index is not an ObiectSala, and index must be within
            // items.
            val m = items[index] as ObiectSala
            composer.startReplaceGroup(2071123167)
            // The same order value feeds both stareMasa and CardMasa, so the state and the card
            // always come from one lookup.
            val order = `AlegereMasa$comanda`(comenzi, m)
            val masa = stareMasa(order)
            val currency = config.currency
            composer.startReplaceGroup(-625919218)
            val invalid = composer.changed(actions) or composer.changed(m)
            var onClick: Any? = composer.rememberedValue()
            // A new callback is stored only when actions or m differ from the last composition, or
            // when nothing has been remembered yet.
            if (invalid || onClick === Composer.Companion.Empty) {
                onClick = DeschideMasaAction(actions, m)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()

            CardMasa(
                masa = m,
                order = order,
                stare = masa,
                currency = currency,
                onClick = onClick as () -> Unit,
                composer = composer,
                changed = 0,
            )
            // This closes the group opened before the order lookup. The inner onClick group was
            // already closed, so the start and end calls stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
