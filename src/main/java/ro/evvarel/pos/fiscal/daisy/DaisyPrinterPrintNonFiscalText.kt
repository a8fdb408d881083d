/*
 * Prints text lines as a non-fiscal receipt: command 38 opens it, each line goes with command 42,
 * and command 39 closes it even when sending a line throws.
 */
package ro.evvarel.pos.fiscal.daisy

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalResult

internal suspend fun DaisyPrinter.printNonFiscalText(
    link: DaisyPrinter.Link,
    config: PosConfig,
    textLines: List<String>,
): FiscalResult {
    link.send(cod = 38, operatia = "Deschidere bon nefiscal", permiteAltCod = true)
    try {
        // A configured width of 60 becomes 48, and 10 becomes 16.
        val coloane = config.fiscalPrintColumns.coerceIn(16, 48)
        // A line that curat returns empty is sent as a single space.
        textLines.forEach { linie ->
            val text = DaisyProtocol.curat(
                linie,
                coloane,
            ).ifEmpty { " " }
            link.send(
                cod = 42,
                text = text,
                operatia = "Text nefiscal",
            )
        }
    } finally {
        // The receipt is always closed; a failure while closing it is ignored
        runCatching {
            link.send(
                cod = 39,
                text = "1\t",
                operatia = "Închidere bon nefiscal",
                permiteAltCod = true,
            )
        }
    }
    return FiscalResult.Success(null)
}
