package ro.evvarel.pos.fiscal.tremol

import ro.evvarel.pos.fiscal.FiscalOperator
import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Citește pe rând operatorii cu codurile 1..[upTo] și îi adaugă în [found]. Codurile
 * refuzate de imprimantă sunt sărite, iar scanarea continuă.
 */
internal suspend fun TremolNativePrinter.Link.readOperatorsResult(
    upTo: Int,
    found: MutableList<FiscalOperator>,
): FiscalResult {
    // An upTo below 1 reads nothing and still returns Success.
    for (code in 1..upTo) {
        try {
            val response = send(
                106,
                code.toString().toByteArray(TremolProtocol.CHARSET),
                "Citire operator $code",
            ) as? TremolProtocol.Response.Message ?: continue
            val fields = response.data?.split(';') ?: continue
            if (fields.size < 3) continue
            val name = fields[1].trim()
            val password = fields[2].trim()
            if (name.isEmpty() && password.isEmpty()) continue // câmpuri goale: codul nu are operator
            found += FiscalOperator(
                fields[0].trim().toIntOrNull() ?: code,
                name,
                password,
            )
        } catch (refused: TremolNativePrinter.DeviceRefused) {
            // Codul a fost refuzat de imprimantă - scanarea continuă.
        }
    }
    return FiscalResult.Success(null)
}
