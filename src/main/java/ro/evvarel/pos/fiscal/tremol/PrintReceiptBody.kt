/*
 * Prints a fiscal receipt on a Tremol printer by sending numbered commands over the Link in a
 * fixed order. It opens the receipt with command 48, adding customer fields when a customer is
 * given, and sends each sale line with command 49. It then either sends each payment with command
 * 53 and closes with 56, or uses the single command 54. Once opening has succeeded, any exception
 * sends cancel command 57 before the exception is rethrown.
 */
package ro.evvarel.pos.fiscal.tremol

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult

internal suspend fun TremolNativePrinter.Link.printReceiptBody(
    request: FiscalReceiptRequest,
    config: PosConfig,
    printer: TremolNativePrinter,
): FiscalResult {
    // Set only after command 48 returns, so a failure during opening never sends a cancel.
    var opened = false
    try {
        // An empty line list throws before anything is sent, so no cancel follows.
        request.lines.ifEmpty { throw IllegalArgumentException("Bon fără linii") }

        val customer = request.customer
        if (customer == null) {
            val data = TremolProtocol.data(
                config.fiscalOperatorNumber.toString(),
                with(printer) { config.fiscalOperatorPassword.fixedWidth(4) },
                "0",
                "0",
                config.fiscalPrintMode.code,
            )
            send(48, data, "Deschidere bon")
        } else {
            // Each customer field is sanitized and then cut: the VAT number to 15 characters, and
            // the name and address to 30. Four empty fields sit between the name and the address.
            val data = TremolProtocol.data(
                config.fiscalOperatorNumber.toString(),
                with(printer) { config.fiscalOperatorPassword.fixedWidth(4) },
                "0",
                "0",
                config.fiscalPrintMode.customerCode,
                with(printer) { customer.vatNumber.sanitized() }.take(15),
                with(printer) { customer.name.orEmpty().sanitized() }.take(30),
                "",
                "",
                "",
                "",
                with(printer) { customer.address.orEmpty().sanitized() }.take(30),
            )
            send(48, data, "Deschidere bon cu client")
        }
        opened = true

        for (line in request.lines) {
            val name = with(printer) { line.name.sanitized() }
            val unit = line.unit ?: "buc"
            val text = buildString {
                append(printer.namePluField(name, unit))
                append(';').append(line.vatClass.letter)
                append(';').append(printer.amount(line.unitPrice.minor))
                // A quantity of 2.5 appends '*' and the formatted quantity, while exactly 1.0
                // sends the price alone.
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
        // For example, one payment with code "0" and no name takes command 54. Two payments,
        // another code, or a named payment each go through 53 and then 56.
        if (single == null || single.type.code != "0" || single.name != null) {
            for (payment in request.payments) {
                val fields = mutableListOf(
                    payment.type.code,
                    "0",
                    printer.amount(payment.amount.minor),
                    "1",
                )
                // A payment name, when present, becomes a fifth field, cut to 32 characters.
                payment.name?.let { fields += with(printer) { it.sanitized() }.take(32) }
                send(
                    53,
                    TremolProtocol.data(*fields.toTypedArray()),
                    "Plată ${payment.type.label}",
                )
            }
            send(56, label = "Închidere bon")
        } else {
            send(54, label = "Încasare numerar și închidere")
        }
        return FiscalResult.Success(null)
    } catch (e: Exception) {
        // Bonul deschis se anulează; o eroare la anulare nu o ascunde pe cea inițială.
        if (opened) runCatching { send(57, label = "Anulare bon") }
        throw e
    }
}
