package ro.evvarel.pos.fiscal.daisy

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalPayment
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Emite un bon fiscal complet: pregătire produse, deschidere bon (cu sau fără CIF),
 * o vânzare per linie, plată, închidere.
 */
internal suspend fun DaisyPrinter.printReceipt(
    link: DaisyPrinter.Link,
    request: FiscalReceiptRequest,
    config: PosConfig,
): FiscalResult {
    require(request.lines.isNotEmpty()) { "Bon fără linii" }
    // The 60-line limit is checked before anything is sent to the printer.
    if (request.lines.size > 60)
        throw DaisyPrinter.Refuzat(
            "Bonul are ${request.lines.size} articole; casa Daisy acceptă cel mult " +
                "60 pe un bon. Împarte vânzarea pe două bonuri.",
        )
    citesteSeria(link)
    // Dacă a rămas un bon deschis, anulează-l.
    val stare = runCatching {
        // If the status query fails, the stale-receipt check is skipped rather than aborting.
        link.send(74, etichetaLog = "Stare", retriesOnBusy = true)
    }.getOrNull()
    if (stare != null && DaisyProtocol.stare(stare.stare).bonFiscalDeschis) {
        FiscalLog.add("   casa avea un bon deschis de dinainte; se anulează")
        runCatching {
            link.send(
                130,
                etichetaLog = "Anulare bon rămas deschis",
            )
        }
    }

    // Pregătește fiecare produs înainte de deschiderea bonului.
    val plu = request.lines.map { pregatesteProdusul(link, it) }

    // Deschidere bon (48): operator,parolă,1.
    val operator = config.fiscalOperatorNumber
    // A blank password falls back to "1".
    val parola = config.fiscalOperatorPassword.trim().ifBlank { "1" }
    link.send(48, "$operator,$parola,1", "Deschidere bon")
    try {
        // CIF client, dacă s-a furnizat.
        request.customer?.vatNumber?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotBlank() }
            ?.let { cif -> link.send(57, cif, "CIF client") }

        // Liniile bonului.
        request.lines.forEachIndexed { i, line ->
            link.send(58, vanzare(line, plu[i]), "Vânzare „${line.name.take(20)}”")
        }

        // Plată (53): tab, cod, virgulă, sumă.
        val plati = request.payments.ifEmpty {
            // With no payments given, the whole receipt total is paid as one P0 payment.
            listOf(FiscalPayment(FiscalPaymentType.P0, totalBon(request)))
        }
        for (p in plati) {
            link.send(
                53,
                "\t${codPlata(p.type)},${suma(p.amount.minor)}",
                "Plată ${p.type.label} ${suma(p.amount.minor)}",
            )
        }

        // Cod QR tipărit pe bon dacă opțiunea e activă și casa îl suportă.
        if (config.fiscalQrPeBon && !qrNesuportat) {
            tiparesteQr(link, "https://qr.example/bon/${codAleator()}")
        }

        // Închidere bon (56) — întoarce numărul bonului.
        val raspuns = link.send(56, etichetaLog = "Închidere bon", longTimeout = true)
        // The receipt number is field 1, or field 0 if that is blank. Only all-digit values are
        // kept, with leading zeros stripped: "000123" becomes "123" and "000" becomes "0".
        // Anything else gives null.
        val nrBon = raspuns.camp(1).ifBlank { raspuns.camp(0) }
            .takeIf { it.isNotBlank() && it.all(Char::isDigit) }
            ?.trimStart('0')?.ifEmpty { "0" }
        return FiscalResult.Success(receiptNumber = nrBon)
    } catch (e: Exception) {
        // Any failure after the receipt is opened cancels it so the printer is not left with an
        // open receipt. A failed cancel is ignored and the original exception is rethrown.
        runCatching { link.send(130, etichetaLog = "Anulare bon") } // best-effort
        throw e
    }
}
