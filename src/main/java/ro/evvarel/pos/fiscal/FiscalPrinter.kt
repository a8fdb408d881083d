package ro.evvarel.pos.fiscal

import ro.evvarel.pos.config.PosConfig

/**
 * The default cash-movement and operator-reading methods fail with NOT_CONFIGURED, which
 * isRetryable treats as final, so an unsupported device is not retried.
 */
interface FiscalPrinter {
    suspend fun checkConnection(config: PosConfig): FiscalResult

    /**
     * After this call, lastHadOpenReceipt and lastHadOpenNonFiscal tell whether cancelOpenReceipt
     * or closeOpenNonFiscal is needed before the next print.
     */
    suspend fun printReceipt(request: FiscalReceiptRequest, config: PosConfig): FiscalResult

    /**
     * @param clearRegisters true = raportul șterge registrele zilnice.
     */
    suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult

    /** Tipărește rânduri de text fără număr fiscal. */
    suspend fun printNonFiscalText(textLines: List<String>, config: PosConfig): FiscalResult

    /**
     * Programează pe aparat numele operatorului.
     */
    suspend fun programeazaOperator(nume: String, config: PosConfig): FiscalResult

    /**
     * `true` dacă ultimul [printReceipt] a lăsat un bon nefiscal deschis pe aparat.
     */
    val lastHadOpenNonFiscal: Boolean

    /**
     * `true` dacă ultimul [printReceipt] a lăsat un bon fiscal deschis pe aparat.
     */
    val lastHadOpenReceipt: Boolean

    /**
     * Anulează bonul fiscal lăsat deschis pe aparat.
     */
    suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult

    /**
     * Închide bonul nefiscal lăsat deschis pe aparat.
     */
    suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult

    /**
     * Mișcare de numerar fără bon: [intrare] true = introducere, false =
     * ridicare. [sumaMinor] = suma în subunități. Implicit: nesuportată.
     */
    suspend fun miscareNumerar(sumaMinor: Long, intrare: Boolean, config: PosConfig): FiscalResult =
        FiscalResult.Failure(
            FiscalError(
                kind = FiscalError.Kind.NOT_CONFIGURED,
                message = "Aparatul ales nu suportă operații de numerar."
            )
        )

    /**
     * This is the only method that does not suspend, and it returns no result, so it cannot report
     * a failure.
     */
    fun disconnect()

    /**
     * Citește operatorii programați pe aparat. Implicit: nesuportată, fără
     * nicio comandă trimisă.
     */
    suspend fun readOperators(config: PosConfig): FiscalOperatorsResult =
        FiscalOperatorsResult.Failure(
            FiscalError(
                kind = FiscalError.Kind.NOT_CONFIGURED,
                message = "Citirea operatorilor merge doar pe legătura directă cu aparatul."
            )
        )
}
