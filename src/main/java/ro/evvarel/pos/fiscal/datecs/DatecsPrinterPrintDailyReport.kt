package ro.evvarel.pos.fiscal.datecs

import ro.evvarel.pos.fiscal.FiscalResult

/** Raport zilnic: X (fără resetare) sau Z (cu resetare registre). */
internal suspend fun DatecsPrinter.Link.printDailyReport(clearRegisters: Boolean): FiscalResult {
    val date = DatecsProtocol.date(if (clearRegisters) "Z" else "X")
    val mesaj = if (clearRegisters) "Raport Z" else "Raport X"
    send(69, date, mesaj, operator = true)
    // The reply is not read, and reports never carry a receipt number.
    return FiscalResult.Success(bonNumber = null)
}
