/*
 * Programs the configured operator's name into a Datecs fiscal printer, reading the current
 * OperName parameter first and writing only when it differs. The comparison and the write use the
 * same cleaned, length-limited name, and either path returns success without a value.
 */
package ro.evvarel.pos.fiscal.datecs

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalResult

class ProgrameazaOperatorLambda(
    private val nume: String,
    private val config: PosConfig,
    private val printer: DatecsPrinter,
) {

    suspend operator fun invoke(link: DatecsPrinter.Link): FiscalResult {
        // Trimming after the 20-character cut can leave a shorter name.
        val numeDeScris = DatecsProtocol.curat(nume).take(NUME_OPERATOR_MAX).trim()
        // Operator 1 in the config maps to parameter index 0.
        val index = config.fiscalOperatorNumber - 1

        // A refused read is treated as "no name known" and the name is written anyway.
        val numeaCurent = try {
            printer.citesteParametru(link, "OperName", index)
        } catch (e: DatecsPrinter.Refuzat) {
            null
        }

        if (numeaCurent != null && numeaCurent.trim().equals(numeDeScris, ignoreCase = true)) {
            FiscalLog.add("   casa are deja numele „$numeDeScris” pe operatorul ${config.fiscalOperatorNumber}")
            return FiscalResult.Success(null)
        }

        val parametri = DatecsProtocol.date(
            "OperName",
            index.toString(),
            numeDeScris.ifEmpty { " " },
        )
        link.send(
            255,
            parametri,
            "Programare operator $nume",
        )
        return FiscalResult.Success(null)
    }

    private companion object {
        const val NUME_OPERATOR_MAX = 20
    }
}
