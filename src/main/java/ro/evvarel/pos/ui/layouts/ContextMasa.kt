/*
 * Holds one table's displayed values and its back, send and bill-request callbacks for a layout to
 * render.
 */
package ro.evvarel.pos.ui.layouts

import ro.evvarel.pos.data.OrderState

/**
 * Contextul mesei curente: datele afișate și acțiunile disponibile.
 */
class ContextMasa(
    val numar: String,
    val zona: String,
    val locuri: Int,
    val stare: OrderState,
    val minute: Int,
    val deTrimis: Int,
    val bucatarie: Boolean,
    val onInapoi: () -> Unit,
    val onTrimite: () -> Unit,
    val onCereNota: () -> Unit,
) {
    /**
     * Recomputed on each read: joins a non-blank zone and a positive seat count with " · ", e.g.
     * "Terasa · 4 locuri", or gives an empty string when both are missing.
     */
    val descriere: String
        get() = listOfNotNull(
            zona.ifBlank { null },
            if (locuri > 0) "$locuri locuri" else null,
        ).joinToString(" · ")
}
