package ro.evvarel.pos.fiscal.tremol

import ro.evvarel.pos.fiscal.FiscalResult

/** CMD 57 cancels the receipt currently open on the device. */
internal suspend fun TremolNativePrinter.Link.cancelOpenReceipt(): FiscalResult {
    // 0x39 is CMD 57 in hex.
    send(0x39, label = "Anulare bon")
    return FiscalResult.Success(null)
}
