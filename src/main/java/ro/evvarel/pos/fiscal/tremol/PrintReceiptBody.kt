package ro.evvarel.pos.fiscal.tremol

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Opens the receipt, sends one sale line per item, then pays and closes it. Once the receipt is
 * open, any failure cancels it before the error is rethrown.
 */
internal suspend fun TremolNativePrinter.Link.printReceiptBody(
    request: FiscalReceiptRequest,
    config: PosConfig,
    printer: TremolNativePrinter,
): FiscalResult {
    // Only a receipt that command 48 actually opened is cancelled with 57 on failure.
    var opened = false
    try {
        // An empty list throws before anything is sent, so there is nothing to cancel.
        request.lines.ifEmpty { throw IllegalArgumentException("Bon fără linii") }

        val customer = request.customer
        if (customer == null) {
            val data = TremolProtocol.data(
                config.fiscalOperatorNumber.toString(),
                printer.fixedWidth(config.fiscalOperatorPassword, 4),
                "0",
                "0",
                config.fiscalPrintMode.code,
            )
            send(48, data, "Deschidere bon")
        } else {
            val data = TremolProtocol.data(
                config.fiscalOperatorNumber.toString(),
                printer.fixedWidth(config.fiscalOperatorPassword, 4),
                "0",
                "0",
                config.fiscalPrintMode.customerCode,
                printer.sanitized(customer.vatNumber).take(15),
                printer.sanitized(customer.name.orEmpty()).take(30),
                "",
                "",
                "",
                "",
                printer.sanitized(customer.address.orEmpty()).take(30),
            )
            send(48, data, "Deschidere bon cu client")
        }
        opened = true

        for (line in request.lines) {
            val name = printer.sanitized(line.name)
            val unit = line.unit ?: "buc"
            val text = buildString {
                append(printer.namePluField(name, unit))
                append(';').append(line.vatClass.letter)
                append(';').append(printer.amount(line.unitPrice))
                // A quantity of exactly 1.0 adds no '*' suffix, so the printer's default quantity
                // applies.
                if (line.quantity != 1.0) append('*').append(printer.quantity(line.quantity))
                line.discountPercent?.let { v -> append(',').append(printer.percent(v)) }
            }
            send(
                49,
                text.toByteArray(TremolProtocol.CHARSET),
                "Linie „${line.name.take(20)}”",
            )
        }

        // O singură plată, în numerar și fără nume: încasare și închidere directă.
        val single = request.payments.singleOrNull()
        // Any other case, including no payments at all, sends each payment with 53 and then closes
        // with 56. With no payments, only 56 is sent.
        if (single == null || single.type.code != "0" || single.name != null) {
            for (payment in request.payments) {
                val fields = mutableListOf(
                    payment.type.code,
                    "0",
                    printer.amount(payment.amount),
                    "1",
                )
                // The name is a fifth field, sent only when present and cut to 32 characters.
                payment.name?.let { fields += printer.sanitized(it).take(32) }
                send(
                    53,
                    TremolProtocol.data(*fields.toTypedArray()),
                    "Plată ${payment.type.label}",
                )
            }
            send(56, description = "Închidere bon")
        } else {
            send(54, description = "Încasare numerar și închidere")
        }
        return FiscalResult.Success(null)
    } catch (e: Exception) {
        // Bonul deschis se anulează; o eroare la anulare nu o ascunde pe cea inițială.
        if (opened) runCatching { send(57, description = "Anulare bon") }
        // The original error is always rethrown, even when the cancel succeeded.
        throw e
    }
}
