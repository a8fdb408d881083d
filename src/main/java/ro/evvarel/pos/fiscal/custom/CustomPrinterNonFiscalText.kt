/*
 * Opens a non-fiscal receipt, sends each text line fitted to a clamped column width, then closes
 * the receipt; the close is also attempted on failure.
 */
package ro.evvarel.pos.fiscal.custom

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalResult

/** Imprimă liniile de text ca bon nefiscal; bonul se închide și dacă tipărirea liniilor eșuează. */
internal suspend fun CustomPrinter.Link.printNonFiscalText(
    config: PosConfig,
    textLines: List<String>,
): FiscalResult {
    send("40011", "Deschidere bon nefiscal")
    return try {
        // Width is held within 16 to 48, so a setting of 60 gives 48 and 10 gives 16.
        val cols = config.fiscalPrintColumns.coerceAtLeast(16).coerceAtMost(48)
        // An empty line is sent as one space.
        textLines.forEach { raw ->
            val txt = CustomProtocol.ascii(raw, cols).ifEmpty { " " }
            send("40031" + CustomProtocol.lungime2(txt) + txt, "Text nefiscal")
        }
        // A failed close is ignored, so success is still returned.
        runCatching { send("4004", "Închidere bon nefiscal") }
        FiscalResult.Success(null)
    } catch (e: Throwable) {
        runCatching { send("4004", "Închidere bon nefiscal") }
        // The original error is rethrown after the close attempt.
        throw e
    }
}
