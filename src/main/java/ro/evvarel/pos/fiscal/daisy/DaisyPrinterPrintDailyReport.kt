/*
 * Sends command 69 with option 0 for a Z report or option 2 for an X report. For Z only, three
 * more commands follow in order, and each refusal other than code 50 is kept as a warning. The
 * cache entry for the serial read back is then emptied and a summary text is returned. An X report
 * returns no text.
 */
package ro.evvarel.pos.fiscal.daisy

import ro.evvarel.pos.fiscal.FiscalResult

internal suspend fun DaisyPrinter.printDailyReport(
    link: DaisyPrinter.Link,
    clearRegisters: Boolean,
): FiscalResult {
    val optiune = if (clearRegisters) "0" else "2"
    val operatia = if (clearRegisters) "Raport Z" else "Raport X"

    link.send(
        cod = 69,
        text = optiune,
        operatia = operatia,
        permiteAltCod = true,
    )

    if (clearRegisters) {
        // Extra closing steps after the Z report; refusals (other than code 50) are collected, not thrown
        val nereusite = mutableListOf<String>()
        listOf(
            Triple(111, "Z", "Raport Z pe produse"),
            Triple(107, "DA", "Ștergere produse fără rulaj"),
            Triple(165, "Z", "Raport Z pe departamente"),
        ).forEach { (cod, text, nume) ->
            try {
                link.send(cod, text, nume, permiteAltCod = true)
            } catch (t: DaisyPrinter.Refuzat) {
                if (t.cod != 50) nereusite += "$nume: ${t.message}"
            }
        }

        // Without a serial read back, the shared "?" entry is emptied.
        cache.goleste(citesteSeria(link) ?: "?")
        // Any kept warning selects the second text, e.g. one failure gives "Raportul Z s-a
        // tipărit. Atenție: <name>: <message>".
        val mesaj = if (nereusite.isEmpty()) {
            "Închiderea completă a zilei Daisy s-a făcut."
        } else {
            "Raportul Z s-a tipărit. Atenție: ${nereusite.joinToString("; ")}"
        }
        return FiscalResult.Success(null, raportText = mesaj)
    }

    return FiscalResult.Success(null)
}
