package ro.evvarel.pos.fiscal.daisy

import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Cash in/out on a Daisy printer (command 70). A cash-out amount is sent with a leading minus sign.
 * The printer's answer, if not blank, is returned as the report text.
 */
internal suspend fun DaisyPrinter.miscareNumerar(
    link: DaisyPrinter.Link,
    intrare: Boolean,
    sumaMinor: Long,
): FiscalResult {
    // A cash-out prefixes the formatted amount with a minus sign.
    val suma = (if (intrare) "" else "-") + suma(sumaMinor)
    val nume = if (intrare) "Introducere numerar" else "Scoatere numerar"
    // Exceptions from send are not caught here and reach the caller.
    val r = link.send(
        cod = 70,
        text = suma,
        operatia = nume,
    )
    val date = r.date.takeIf { it.isNotBlank() }
    return FiscalResult.Success(null, raportText = date?.let { "Răspuns casă: $it" })
}
