package ro.evvarel.pos.fiscal.tremol

import ro.evvarel.pos.fiscal.FiscalResult

/**
 * CMD 47 closes any non-fiscal document already open on the device.
 */
internal suspend fun TremolNativePrinter.Link.closeOpenNonFiscal(): FiscalResult {
    // 0x2F is CMD 47 in hex.
    send(0x2F, label = "Închidere document nefiscal")
    return FiscalResult.Success(null)
}
