package ro.evvarel.pos

import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FiscalError

/** Outcome of the most recent receipt print attempt. */
sealed interface FiscalUiState {
    data object Idle : FiscalUiState
    data object Working : FiscalUiState
    data class Printed(val receiptNumber: String?) : FiscalUiState
    /**
     * The tender may be null, so a failure can be reported with no tender attached.
     */
    data class Failed(val error: FiscalError, val tender: Tender?) : FiscalUiState
}
