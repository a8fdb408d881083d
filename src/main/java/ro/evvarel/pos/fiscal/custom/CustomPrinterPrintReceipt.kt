package ro.evvarel.pos.fiscal.custom

import java.io.IOException

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalPayment
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Corpul lui [CustomPrinter.printReceipt]: tipărește un bon fiscal pe casa Custom
 * (vânzări → subtotal → plăți → CIF → QR → închidere).
 */
internal suspend fun CustomPrinter.printReceiptBody(
    link: CustomPrinter.Link,
    request: FiscalReceiptRequest,
    config: PosConfig,
): FiscalResult {
    require(request.lines.isNotEmpty()) { "Bon fără linii" }
    // Every line is checked before anything is sent, so a refused receipt leaves the printer
    // untouched.
    request.lines.forEach { line ->
        if (line.quantity < 0) throw CustomPrinter.Refuzat("Casa Custom nu primește cantități negative pe bon. Fă stornarea separat.")
    }
    // Citește starea casei și închide / anulează ce a rămas deschis.
    citesteStareaBonurilor(link)
    if (lastHadOpenNonFiscal) {
        FiscalLog.add("   casa avea un bon nefiscal deschis; se închide")
        // A failed close is ignored so the new receipt can still start.
        runCatching { link.send("4004", "Închidere bon nefiscal") }
    }
    if (lastHadOpenReceipt) {
        FiscalLog.add("   casa avea un bon fiscal deschis; se anulează")
        anuleazaBon(link)
    }
    try {
        // Vânzări, apoi subtotal.
        request.lines.forEach { line -> vinde(link, line) }
        link.send("3003", "Subtotal")

        // With no payments given, the whole receipt total is paid as a single P0 payment.
        val payments = request.payments.ifEmpty { listOf(FiscalPayment(FiscalPaymentType.P0, Money(totalBon(request)))) }
        payments.forEach { plata ->
            link.send(
                "30070${codPlata(plata.type)}0100${CustomProtocol.suma9(plata.amount.minor)}",
                "Plată ${plata.type.label} ${suma(plata.amount.minor)}",
            )
        }

        // CIF-ul clientului (tag 3010 "B"), doar caracterele alfanumerice.
        request.customer?.vatNumber
            ?.filter { it.isLetterOrDigit() }
            ?.takeIf { it.isNotBlank() }
            ?.let { cif ->
                val ascii = CustomProtocol.ascii(cif, 20)
                link.send("3010B${CustomProtocol.lungime2(ascii)}$ascii", "CIF client")
            }

        // QR cu un cod aleator, dacă e activat și casa nu l-a refuzat.
        if (config.fiscalQrPeBon && !qrNesuportat) {
            val continut = "https://receipts.example/bon/" + codAleator()
            tiparesteQr(link, continut)
        }

        // Închiderea bonului; numărul se ia din primele 4 cifre ale câmpului de dată din răspuns.
        val totaluri = link.send("3011", "Închidere bon", lung = true)
        // Cleared so the next receipt does not cancel this finished one.
        lastHadOpenReceipt = false
        // Receipt number from the first four digits of the date field, leading zeros removed:
        // "0042…" gives "42", "0000" gives "0", no digits gives null.
        val nrBon = totaluri.date.filter { it.isDigit() }.take(4).ifEmpty { null }?.trimStart('0')?.ifEmpty { "0" }
        ejecteaza(link)
        return FiscalResult.Success(nrBon)
    } catch (e: Exception) {
        // La orice eroare în afară de IOException se încearcă anularea bonului.
        if (e !is IOException) runCatching { anuleazaBon(link) }
        throw e
    }
}
