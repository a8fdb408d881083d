/*
 * Records cash put into or taken out of the drawer as printer command 70, sent as an operator
 * action, and reports the drawer total from the reply when it is given.
 */
package ro.evvarel.pos.fiscal.datecs

import ro.evvarel.pos.fiscal.FiscalResult

/** Introducere / scoatere numerar din sertar. */
internal suspend fun DatecsPrinter.Link.miscareNumerar(
    printer: DatecsPrinter,
    intrare: Boolean,
    sumaMinor: Long,
): FiscalResult {
    val tip = if (intrare) "0" else "1"
    val date = DatecsProtocol.date(tip, printer.suma(sumaMinor))
    val mesaj = (if (intrare) "Introducere numerar " else "Scoatere numerar ") +
        printer.suma(sumaMinor)
    val raspuns = send(70, date, mesaj, operator = true)
    // The message stays null when reply field 1 is blank.
    return FiscalResult.Success(
        bonNumber = null,
        message = raspuns.camp(1).takeIf { it.isNotBlank() }?.let { "Numerar în sertar: $it" },
    )
}
