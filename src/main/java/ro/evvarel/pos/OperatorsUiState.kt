/*
 * Four states for loading operators: Idle and Working hold no data, Loaded holds the
 * FiscalOperator list, and Failed holds the FiscalError.
 */
package ro.evvarel.pos

import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalOperator

/** Load state for the fiscal operator list. */
sealed interface OperatorsUiState {
    data object Idle : OperatorsUiState
    data object Working : OperatorsUiState
    data class Loaded(val operators: List<FiscalOperator>) : OperatorsUiState
    data class Failed(val error: FiscalError) : OperatorsUiState
}
