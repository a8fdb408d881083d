package ro.evvarel.pos.fiscal.datecs

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalResult

/** Imprimă lista de rânduri ca bon NEfiscal. */
internal suspend fun DatecsPrinter.Link.printNonFiscalText(
    config: PosConfig,
    textLines: List<String>,
): FiscalResult {
    send(command = 38, message = "Deschidere document nefiscal", operator = true)
    try {
        // Lățimea rândului limitată la 16–42 coloane.
        val latime = config.fiscalPrintColumns.coerceIn(16, 42)
        // Câmpurile 2-7 se trimit goale.
        for (rand in textLines) {
            // Longer lines are cut, not wrapped: at 42 columns a 50-character line loses its last
            // 8 characters.
            val rand32 = rand.take(latime)
            send(
                command = 42,
                data = DatecsProtocol.date(rand32, "", "", "", "", "", ""),
                message = "Rând de text",
            )
        }
    } catch (t: Throwable) {
        // Documentul nefiscal se închide și la eroare, apoi eroarea merge mai departe.
        runCatching {
            send(command = 39, message = "Închidere document nefiscal", operator = true)
        }
        throw t
    }
    // A failed close is passed on to the caller; Success is returned only once the document is closed.
    runCatching {
        send(command = 39, message = "Închidere document nefiscal", operator = true)
    }.getOrThrow()
    return FiscalResult.Success(bonNumber = null)
}
