/*
 * Result of reading the device's operators: either the operator list or a FiscalError.
 */
package ro.evvarel.pos.fiscal

sealed interface FiscalOperatorsResult {
    data class Success(val operators: List<FiscalOperator>) : FiscalOperatorsResult
    data class Failure(val error: FiscalError) : FiscalOperatorsResult
}
