package ro.evvarel.pos.ui.sala

import ro.evvarel.pos.data.OrderState

/** Stare + prezentare pentru o masă. */
data class InfoMasa(
    val stare: OrderState,
    val total: String,
    val minute: Int,
)
