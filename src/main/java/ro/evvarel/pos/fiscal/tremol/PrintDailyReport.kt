package ro.evvarel.pos.fiscal.tremol

import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Print a daily report: `clearRegisters = true` sends `Z`, `false` sends `X`.
 * Opcode `0x7C` with a `Z`/`X` body.
 */
internal suspend fun TremolNativePrinter.Link.printDailyReport(clearRegisters: Boolean): FiscalResult {
    // Single-letter body in the protocol charset: Z clears registers, X leaves them.
    send(
        0x7C,
        data = (if (clearRegisters) "Z" else "X").toByteArray(TremolProtocol.CHARSET),
    )
    return FiscalResult.Success(null)
}
