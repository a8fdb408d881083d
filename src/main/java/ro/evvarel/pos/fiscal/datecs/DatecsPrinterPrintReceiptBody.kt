package ro.evvarel.pos.fiscal.datecs

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Deschide, umple, plăteşte şi închide bonul fiscal pe imprimanta [link].
 * Întoarce numărul bonului primit la deschidere (dacă casa l-a trimis).
 */
internal suspend fun DatecsPrinter.printReceiptBody(
    link: DatecsPrinter.Link,
    request: FiscalReceiptRequest,
    config: PosConfig,
): FiscalResult {
    // 0. Cotele casei (citite o dată).
    require(request.lines.isNotEmpty()) { "Bon fără linii" }
    // A failure reading the rates is ignored and the receipt still goes ahead.
    if (coteCasa == null) runCatching { citesteCotele(link, config) }

    // 0b. Dacă a rămas un bon deschis pe casă, îl anulăm înainte de a deschide unul nou.
    runCatching { link.send(0x4C, what = "Stare bon", quiet = true) }.getOrNull()?.let { status ->
        if (status.camp(1) == "1") {
            FiscalLog.add("   casa avea un bon deschis de dinainte; se anulează")
            // If this cancel fails, the open is still attempted.
            runCatching { link.send(0x3C, what = "Anulare bon rămas deschis") }
        }
    }

    // 1. Deschidere bon — cu client (CIF) sau fără.
    val customer = request.customer
    // The VAT number is trimmed and cut to 18 characters. With no customer, both the flag and this
    // field are sent empty.
    val clientField = customer?.vatNumber?.trim()?.take(18)
    val deschidere = DatecsProtocol.date(
        config.fiscalOperatorNumber.toString(),
        config.fiscalOperatorPassword.trim(),
        "1",
        if (customer != null) "I" else "",
        clientField.orEmpty(),
    )
    val deschis = link.send(0x30, deschidere, what = if (customer != null) "Deschidere bon cu CIF" else "Deschidere bon")
    // An empty field 1 becomes null, so Success may carry no receipt number.
    val numarBon: String? = deschis.camp(1).takeIf { it.isNotEmpty() }

    // 2-4. De aici încolo, dacă ceva pică după Deschidere bon, anulăm bonul ca să nu rămână unul
    // deschis pe casă.
    try {
        // 2. Linii de vânzare.
        request.lines.forEach { line ->
            val payload = linieVanzare(line, config)
            // The 20-character cut only shortens the log label; the full line goes in the payload.
            link.send(0x31, payload, what = "Linie „${line.name.take(20)}”")
        }

        // 3. Plăţi.
        request.payments.forEach { payment ->
            val payload = DatecsProtocol.date(payment.type.code, suma(payment.amount))
            val rasp = link.send(0x35, payload, what = "Plată ${payment.type.label}")
            // R = rest; D = rămas de plată
            when (rasp.camp(1)) {
                "D" -> FiscalLog.add("   rămas de plată: ${rasp.camp(2)}")
                "R" -> FiscalLog.add("   rest: ${rasp.camp(2)}")
            }
        }

        // 3b. Cod QR cu link către bon, dacă e activat în configurare.
        if (config.fiscalQrPeBon) tiparesteQr(link, "https://receipt-link.example/bon/${codAleator()}")

        // 4. Închidere bon.
        link.send(0x38, what = "Închidere bon", allowRetry = true)
    } catch (e: Exception) {
        // Bonul a rămas deschis pe casă — îl anulăm, apoi propagăm eroarea.
        runCatching { link.send(0x3C, what = "Anulare bon") }
        // The cancel's own failure is swallowed, so the caller always sees the original error, not
        // the cancel error.
        throw e
    }

    return FiscalResult.Success(numarBon)
}
