/*
 * Fiscal operation outcome: success with an optional receipt number, or an error.
 */
package ro.evvarel.pos.fiscal

sealed interface FiscalResult {
    data class Success(val receiptNumber: String?, val info: String? = null) : FiscalResult
    data class Failure(val error: FiscalError) : FiscalResult
}
