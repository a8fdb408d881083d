/*
 * Drives a fiscal printer through the OderoPOS app by posting JSON commands over HTTP, with each
 * POS operation mapped to one command. Every networked operation runs inside ruleaza, which builds
 * the base URL from the config, moves the work onto the IO dispatcher and turns thrown exceptions
 * into FiscalResult.Failure. Fiscal commands go through fiscal, which wraps them in a request
 * envelope, sends them with post and unpacks the nested fiscalResult, throwing OderoException on
 * rejection. Card receipts first charge the bank terminal through plataCard, and the approval is
 * kept in cardAprobat until the receipt is issued. The cashier name set by programeazaOperator is
 * stored and written onto each later sale.
 */
package ro.evvarel.pos.fiscal.odero

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLine
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult

/**
 * Casă fiscală Beko prin aplicația OderoPOS: comenzi JSON trimise prin HTTP pe portul
 * aplicației (implicit 9292).
 */
class OderoPrinter : FiscalPrinter {

    /**
     * Sends GetStatus and collects each blocking flag in the status tree. A missing branch counts
     * as no problem, and isFiscalised defaults to true so an absent flag is not reported as
     * unfiscalised.
     */
    override suspend fun checkConnection(config: PosConfig): FiscalResult = ruleaza(config) { baza ->
        val raspuns = fiscal(baza, JSONObject().put("command", JSONObject().put("cmdCode","GetStatus")), "Stare casă")
        val status = raspuns.optJSONObject("status")
        val probleme = buildList {
            val info = status?.optJSONObject("system")?.optJSONObject("info")
            if (info != null && !info.optBoolean("isFiscalised", true)) add("casa nu e fiscalizată")
            if (info != null && info.optBoolean("zReportRequired")) add("trebuie dat raportul Z")
            if (info != null && info.optBoolean("isReadOnly")) add("memoria fiscală e doar în citire")
            val imprimanta = status?.optJSONObject("printer")?.optJSONObject("error")
            if (imprimanta != null && imprimanta.optBoolean("outOfPaper")) add("nu mai e hârtie")
            if (imprimanta != null && imprimanta.optBoolean("offline")) add("imprimanta nu răspunde")
            val jurnal = status?.optJSONObject("journal")?.optJSONObject("info")
            if (jurnal != null && jurnal.optBoolean("journalInitRequired")) add("jurnalul electronic trebuie inițializat")
        }
        // A device that answers but has problems still fails as DEVICE, with all problems joined,
        // e.g. "Casa răspunde, dar: nu mai e hârtie, trebuie dat raportul Z."
        if (probleme.isNotEmpty()) eroare(FiscalError.Kind.DEVICE,
            "Casa răspunde, dar: ${probleme.joinToString(", ")}.")
        FiscalResult.Success(null)
    }

    /**
     * require throws IllegalArgumentException, which ruleaza's generic catch turns into an UNKNOWN
     * failure before anything is sent.
     */
    override suspend fun printReceipt(request: FiscalReceiptRequest, config: PosConfig): FiscalResult = ruleaza(config) { baza ->
        require(request.lines.isNotEmpty()) { "Bon fără linii" }

        // Plățile cu card: dacă setarea e pornită, plata se încasează pe terminalul bancar.
        // O reîncercare a aceluiași bon (aceeași semnătură) nu mai trece cardul încă o dată,
        // doar bonul se reemite.
        val sumaCard = request.payments
            .filter { it.type == FiscalPaymentType.P1 }.sumOf { it.amount.minor }
        // Only P1 amounts go to the terminal. Example: P1 2500 plus P2 1000 minor gives sumaCard
        // 2500, so 25.00 is charged. With the setting off or no P1 amount, the sale goes straight
        // to the printer.
        val folosesteCard = config.oderoPlataCard && sumaCard > 0
        if (folosesteCard) {
            val semnatura = semnatura(request)
            // The stored approval is reused only on an exact signature match, so changing any line
            // or payment charges the card again.
            if (cardAprobat?.first == semnatura) {
                FiscalLog.add("   plata cu cardul era deja aprobată (chitanța ${cardAprobat?.second}); se emite doar bonul")
            } else {
                // plataCard throws on refusal or when the payment can't be confirmed, so
                // cardAprobat is set only after approval and no sale is sent otherwise.
                val chitanta = plataCard(baza, sumaCard)
                cardAprobat = semnatura to chitanta
            }
        }

        // posNo is fixed at "1". The put inside the next statement adds cashier to this same
        // object, with a blank name replaced by "Casier" and cut to 30 characters.
        val sysInfo = JSONObject().put("posNo", "1")
        val sale = JSONObject()
            .put("sysInfo", sysInfo.put("cashier", casier.ifBlank { "Casier" }.take(30)))
            .put("products", JSONArray().also { array ->
                request.lines.forEach { linie -> array.put(produs(linie)) }
            })
            .put("paymentMethods", JSONArray().also { array ->
                request.payments.forEach { plata ->
                    array.put(JSONObject()
                        .put("paymentMethodId", metoda(plata.type))
                        .put("value", suma(plata.amount.minor)))
                }
            })
        // CUI-ul partenerului pe bon, dacă există.
        val cui = request.customer?.vatNumber?.trim().orEmpty()
        // A blank or absent VAT number leaves custInfo out of the sale.
        if (cui.isNotEmpty()) {
            sale.put("custInfo", JSONObject().put("cui", cui))
        }
        // Only OderoException is caught here. Connection errors and timeouts during the sale reach
        // ruleaza with cardAprobat still set, so a retry also skips the card.
        val raspuns = try {
            fiscal(baza, JSONObject().put("sale", sale), "Bon fiscal")
        } catch (e: OderoException) {
            // eroare throws and replaces the device message with one telling the operator that a
            // retry only reissues the receipt. throw e is reached only for sales without a card
            // step.
            if (folosesteCard && cardAprobat != null) {
                // Cardul e deja debitat: la reîncercare se emite doar bonul.
                eroare(FiscalError.Kind.DEVICE,
                    "Plata cu cardul a trecut, dar bonul fiscal nu s-a emis: ${e.message} " +
                        "Rezolvă problema și apasă Reîncearcă: se emite doar bonul, cardul nu se mai debitează.")
            }
            throw e
        }
        // Clearing after success means the next receipt with identical lines and payments charges
        // the card again and is not taken for a retry.
        if (folosesteCard) cardAprobat = null // bon emis: plata aprobată a fost folosită
        val rezultatVanzare = raspuns.optJSONObject("saleResponse")
        // recNo may come as a number or a string, and toString gives text either way. Without
        // saleResponse, the receipt number is null.
        val nrFiscal = rezultatVanzare?.opt("recNo")?.toString()
        val rest = rezultatVanzare?.optString("changeDue").orEmpty()
        // changeDue is compared as the device's comma text, so "0,00" is skipped. The change is
        // only logged, not returned.
        if (rest.isNotBlank() && rest != "0,00") FiscalLog.add("   rest: $rest")
        FiscalResult.Success(receiptNumber = nrFiscal)
    }

    /**
     * Each line is cut to LATIME_TEXT characters and sent under both printLine and text. Header
     * and footer are turned off.
     */
    override suspend fun printNonFiscalText(textLines: List<String>, config: PosConfig): FiscalResult = ruleaza(config) { baza ->
        val linii = JSONArray()
        textLines.forEach { linie ->
            val rand = linie.take(LATIME_TEXT)
            linii.put(JSONObject().put("printLine", rand).put("text", rand))
        }
        val comanda = JSONObject().put("nonFiscalReceipt",
            JSONObject().put("hasHeader", false).put("hasFooter", false).put("textLines", linii))
        val raspuns = fiscal(baza, comanda, "Document nefiscal")
        // The document number comes from nonFiscalReceipt.recNo, or is null when absent.
        FiscalResult.Success(raspuns.optJSONObject("nonFiscalReceipt")?.opt("recNo")?.toString())
    }

    /**
     * Both succeed without contacting the device, and the lastHadOpen flags below keep their false
     * value.
     */
    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult =
        FiscalResult.Success(null)

    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult =
        FiscalResult.Success(null)

    /**
     * Not wrapped in ruleaza, so it succeeds even without a configured host. The name applies from
     * the next printReceipt on.
     */
    override suspend fun programeazaOperator(nume: String, config: PosConfig): FiscalResult {
        // Fără comandă de programare a operatorului: numele casierului ajunge pe bon
        // (sysInfo.cashier).
        casier = nume.trim()
        return FiscalResult.Success(null)
    }

    /**
     * clearRegisters selects a Z report, otherwise X. zNumber is read at the top level, where
     * fiscal copies it from result when fiscalResult lacks it. A missing value or the text "null"
     * gives no info.
     */
    override suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult = ruleaza(config) { baza ->
        val comanda = JSONObject().put("report", JSONObject().put("type", if (clearRegisters) "Z" else "X"))
        val raspuns = fiscal(baza, comanda, if (clearRegisters) "Raport Z" else "Raport X")
        FiscalResult.Success(
            receiptNumber = null,
            info = raspuns.opt("zNumber")?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                ?.let { "Raport Z nr. $it" })
    }

    /**
     * The amount is signed text, e.g. taking out 5000 minor sends "-50,00" and putting it in sends
     * "50,00". The operation type is always "Current".
     */
    override suspend fun miscareNumerar(sumaMinor: Long, intrare: Boolean, config: PosConfig): FiscalResult = ruleaza(config) { baza ->
        val descriere = if (intrare) "Introducere numerar" else "Scoatere numerar"
        val valoare = (if (intrare) "" else "-") + suma(sumaMinor)
        try {
            fiscal(baza, operatieNumerar("Current", valoare, descriere), "$descriere ($valoare)")
        } catch (e: OderoException) {
            // „FR_BAD_AMOUNT" la scoatere = sertarul nu are destul numerar.
            if (!intrare && e.message?.contains("FR_BAD_AMOUNT") == true) {
                // The replacement exception keeps the default DEVICE kind.
                throw OderoException("Nu sunt destui bani în sertar pentru a scoate ${suma(sumaMinor)} lei.")
            }
            throw e
        }
        FiscalResult.Success(null)
    }

    /**
     * Builds the cashOperation payload; the amount arrives already signed and formatted.
     */
    private fun operatieNumerar(tip: String, valoare: String, descriere: String): JSONObject =
        JSONObject().put("cashOperation",
            JSONObject().put("operationType", tip).put("amount", valoare).put("description", descriere))

    /** Plata cu cardul pe terminalul bancar conectat la casă; întoarce numărul chitanței
     *  bancare. Dacă legătura cade în timpul plății, se verifică tranzacția prin
     *  /command/transaction-data. */
    private fun plataCard(baza: String, sumaMinor: Long): String {
        // Identificator unic pentru fiecare încercare de încasare.
        val requestId = "1click_" + UUID.randomUUID().toString().take(12)
        // The amount here is a plain number in lei, e.g. 2550 minor gives 25.5, unlike the comma
        // strings used in fiscal commands.
        val comanda = JSONObject()
            .put("requestId", requestId)
            .put("callBack", "")
            .put("amount", sumaMinor / 100.0)
            .put("shouldPrintReceipts", true)
            .put("currencyCode", 946) // ISO 4217 RON
        FiscalLog.add("→ Plată card ${suma(sumaMinor)} lei pe terminal")
        // The long read timeout leaves time for the customer at the terminal.
        // SocketTimeoutException is an IOException, so a timeout also leads to the verification
        // below.
        val raspuns = try {
            post(baza, "/command/payment", comanda, TIMP_PLATA_MS)
        } catch (e: IOException) {
            // Legătura a căzut în timpul plății: plata nu se retrimite, doar se verifică
            // starea tranzacției.
            FiscalLog.add("   legătura a căzut în timpul plății; se verifică tranzacția")
            // The verification gets its own id, the payment id plus "_v", and points at the
            // payment through transactionRequestId.
            val v = JSONObject().put("requestId", "${requestId}_v").put("callBack", "")
                .put("transactionRequestId", requestId)
            // If this call fails too, its IOException goes to ruleaza as a connection failure, and
            // cardAprobat stays unset.
            val tv = post(baza, "/command/transaction-data", v, 70_000)
            val tvExtra = tv.extrasObiect()
            // A payment counts as confirmed only when both the outer success and
            // extras.wasSuccessful are true. The receipt number may be empty when the field is
            // missing.
            return if (tv.optBoolean("success") && tvExtra != null &&
                tvExtra.optBoolean("wasSuccessful")) {
                tvExtra.optString("receiptNumber")
            } else {
                throw OderoException("Plata cu cardul nu s-a putut confirma: " +
                    "${e.message ?: "fără răspuns"}.")
            }
        }
        // The refusal reason is extras read as text. If it is blank, the reason falls back to
        // "fără motiv".
        if (!raspuns.optBoolean("success")) {
            throw OderoException("Plata cu cardul a fost refuzată: " +
                (raspuns.optString("extras").ifBlank { "fără motiv" }) + ".")
        }
        val extras = raspuns.extrasObiect()
        // An approval without receiptNumber still counts, with an empty receipt number.
        val chitanta = extras?.optString("receiptNumber").orEmpty()
        FiscalLog.add("   card aprobat, chitanță $chitanta, " +
            "cod autorizare ${extras?.optString("approvalCode")}")
        return chitanta
    }

    // --- transport ------------------------------------------------------------------------

    /** Trimite o comandă fiscală și întoarce `fiscalResult`. */
    private fun fiscal(baza: String, comanda: JSONObject, etichetaLog: String): JSONObject {
        // Each command gets a fresh id made of "1click_" and the first 12 characters of a random
        // UUID.
        FiscalLog.add("→ $etichetaLog")
        val requestId = UUID.randomUUID().toString()
        val cerere = JSONObject()
            .put("requestId", "1click_" + requestId.take(12))
            .put("callBack", "")
            .put("fiscalCommand", comanda)
        val raspuns = post(baza, "/command/ecr/fiscal", cerere, TIMP_FISCAL_MS)
        val extras = raspuns.extrasObiect()
        val rezultat = extras?.optJSONObject("result")
        // fiscalResult may come as an object or as JSON text. If it is missing or can't be parsed,
        // the result is an empty object, never null.
        val rezultatFiscal = when (val fr = rezultat?.opt("fiscalResult")) {
            is JSONObject -> fr
            is String -> runCatching { JSONObject(fr) }.getOrNull()
            else -> null
        } ?: JSONObject()

        // Comanda fiscală respinsă de casă, cu codul și descrierea ei.
        val eroareCasa = rezultatFiscal.optJSONObject("result")
        // The device's own error is checked before the HTTP-level success flag, so a rejected
        // command reports the device code. A code of 0 or no code means accepted.
        if (eroareCasa != null && eroareCasa.optInt("code", 0) != 0) {
            FiscalLog.add("   rezultat: $eroareCasa")
            throw OderoException(descriereEroare(eroareCasa))
        }
        if (!raspuns.optBoolean("success")) {
            // The message is taken from extras: a non-blank string, an object's status field, or
            // the object's JSON. Without extras, a generic refusal is used.
            throw OderoException(raspuns.opt("extras").textEroare() ?: "Casa a refuzat comanda.")
        }
        // Câmpurile din `result` care lipsesc din `fiscalResult` se copiază în el.
        rezultat?.keys()?.forEach { cheie ->
            if (cheie != "fiscalResult" && !rezultatFiscal.has(cheie)) {
                rezultatFiscal.put(cheie, rezultat.get(cheie))
            }
        }
        FiscalLog.add("   OK")
        return rezultatFiscal
    }

    /** POST JSON → corpul răspunsului ca JSONObject. */
    private fun post(baza: String, cale: String, corp: JSONObject, citireMs: Int): JSONObject {
        // The connect timeout is fixed at 5 s; the read timeout is chosen by the caller.
        val connection = (URL(baza + cale).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = citireMs
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(corp.toString().toByteArray(Charsets.UTF_8)) }
            val codRaspuns = connection.responseCode
            // Non-2xx bodies are still read and parsed, so JSON errors reach the callers' success
            // checks. A null errorStream gives empty text, which then fails parsing.
            val flux = if (codRaspuns in 200..299) connection.inputStream else connection.errorStream
            val text = flux?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The logged body is cut to 1500 characters.
            FiscalLog.add("   ← HTTP ${connection.responseCode} ${text.take(1500)}")
            // Un răspuns care nu e JSON devine OderoException.
            return runCatching { JSONObject(text) }.getOrElse {
                throw OderoException("Răspuns neașteptat de la casă (HTTP ${connection.responseCode}).")
            }
        } finally {
            // Runs on every path, including exceptions, so no connection is left open.
            connection.disconnect()
        }
    }

    // --- mapare + eroare --------------------------------------------------------------------

    private suspend fun ruleaza(config: PosConfig, bloc: (String) -> FiscalResult): FiscalResult =
        withContext(Dispatchers.IO) {
            // A blank host fails as NOT_CONFIGURED without touching the network.
            val host = config.fiscalTcpHost.trim()
            if (host.isEmpty()) return@withContext FiscalResult.Failure(FiscalError(
                FiscalError.Kind.NOT_CONFIGURED,
                "Lipsește adresa casei Beko în Setări → Casă de marcat."))
            // Any port outside 1..65535, e.g. 0, falls back to PORT_IMPLICIT.
            val port = config.fiscalTcpPort.takeIf { it in 1..65535 } ?: PORT_IMPLICIT
            val baza = "http://$host:$port"
            try {
                bloc(baza)
            } catch (e: OderoException) {
                FiscalLog.add("   eroare: ${e.message}")
                FiscalResult.Failure(FiscalError(e.kind, e.message ?: "Eroare casă.", e))
            } catch (e: SocketTimeoutException) {
                FiscalLog.add("   fără răspuns: ${e.message}")
                FiscalResult.Failure(FiscalError(FiscalError.Kind.CONNECTION,
                    "Casa Beko nu a răspuns la timp.", e))
            } catch (e: IOException) {
                FiscalLog.add("   legătură: ${e.message}")
                FiscalResult.Failure(FiscalError(FiscalError.Kind.CONNECTION,
                    "Nu se poate ajunge la casa Beko ($host:$port). " +
                        "Verifică rețeaua și că aplicația OderoPOS rulează.", e))
            } catch (e: Exception) {
                FiscalLog.add("   eroare: $e")
                FiscalResult.Failure(FiscalError(FiscalError.Kind.UNKNOWN, e.message ?: e.toString(), e))
            }
        }

    /** Linia de produs pentru bon: numele articolului, plus sufixul lui, dacă există. */
    private fun produs(l: FiscalLine): JSONObject {
        // Example: "Cafea" with extraName "mare" gives "Cafea mare". A blank suffix is dropped, an
        // empty result becomes "Articol", and the name is cut to NUME_MAXIM.
        val sufix = l.extraName?.takeIf { it.isNotBlank() }
        val numeComplet = listOfNotNull(l.name, sufix).joinToString(" ").trim()
        val nume = numeComplet.ifEmpty { "Articol" }.take(NUME_MAXIM)
        // A null or blank unit becomes "buc", and any unit is cut to 4 characters.
        val um = l.unit?.trim()?.ifEmpty { "buc" } ?: "buc"
        val linie = JSONObject()
            .put("name", nume)
            .put("um", um.take(4))
            .put("quantity", cantitate(l.quantity))
            .put("price", suma(l.unitPrice.minor))
            .put("vatId", l.vatClass.letter)
        // Reducerea procentuală se trimite ca valoare, calculată pe totalul liniei.
        val procent = l.discountPercent
        if (procent != null && procent != 0.0) {
            // The line total is rounded first, then the percent is applied. Example: price 1250
            // minor, quantity 2.0, 10% gives 2500, then 250, sent as "2,50". A negative percent
            // sends "-2,50".
            val nominal = ((l.unitPrice.minor * l.quantity).roundToLong() * abs(procent) / 100.0).roundToLong()
            // A discount that rounds to zero leaves both discount fields out.
            if (nominal > 0) {
                linie.put("discountType", "0")
                val negativ = procent < 0
                linie.put("discountValue", (if (negativ) "-" else "") + suma(nominal))
            }
        }
        return linie
    }

    /**
     * Fixed method ids per payment type; any other type maps to 0.
     */
    private fun metoda(tip: FiscalPaymentType): Int = when (tip) {
        FiscalPaymentType.P1 -> 3
        FiscalPaymentType.P2 -> 2
        FiscalPaymentType.P3 -> 1
        else -> 0
    }

    /** Semnătura bonului (linii și plăți), pentru a recunoaște reîncercarea aceluiași bon. */
    private fun semnatura(r: FiscalReceiptRequest): String =
        r.lines.joinToString("|") { "${it.name}:${it.quantity}:${it.unitPrice}" } + "#" +
            r.payments.joinToString("|") { "${it.type}:${it.amount}" }

    /** Obiectul `extras` al răspunsului, primit ca obiect sau ca text JSON. */
    private fun JSONObject.extrasObiect(): JSONObject? = when (val e = opt("extras")) {
        is JSONObject -> e
        is String -> runCatching { JSONObject(e) }.getOrNull()
        else -> null
    }

    /** Descrierea erorii raportate de casă. */
    private fun descriereEroare(cod: JSONObject): String {
        val detaliu = listOf("description", "message", "errorMessage")
            .map { cod.optString(it) }.firstOrNull { it.isNotBlank() }
        val nativ = cod.optString("nativeCode").takeIf { it.isNotBlank() }
        val coduri = listOfNotNull("cod ${cod.optInt("code")}", nativ).joinToString(", ")
        return if (detaliu != null) "Casa a refuzat: $detaliu ($coduri)."
        else "Casa a refuzat comanda ($coduri)."
    }

    /**
     * JSONObject.NULL and a blank string count as no text, so the caller falls back to its generic
     * message.
     */
    private fun Any?.textEroare(): String? = when (val e = this ?: return null) {
        JSONObject.NULL -> null
        is String -> e.takeIf { it.isNotBlank() }
        is JSONObject -> e.optString("status").takeIf { it.isNotBlank() } ?: e.toString()
        else -> e.toString()
    }

    /**
     * Converts minor units to two decimals with a comma: 12345 gives "123,45" and -500 gives
     * "-5,00".
     */
    private fun suma(minor: Long): String =
        String.format(Locale.US, "%.2f", minor / 100.0).replace('.', ',')

    /** Cantitatea cu trei zecimale și virgulă zecimală. */
    private fun cantitate(q: Double): String =
        String.format(Locale.US, "%.3f", q).replace('.', ',')

    /**
     * Returns Nothing, so callers can use it as a statement that always throws; ruleaza turns it
     * into a Failure of the given kind.
     */
    private fun eroare(kind: FiscalError.Kind, mesaj: String): Nothing =
        throw OderoException(mesaj, kind)

    /** Bonul deschis nu se urmărește pe OderoPOS. */
    override var lastHadOpenReceipt: Boolean = false
        private set

    /** Documentul nefiscal deschis nu se urmărește pe OderoPOS. */
    override var lastHadOpenNonFiscal: Boolean = false
        private set

    override fun disconnect() = Unit // HTTP: fără conexiune persistentă

    /** Numele casierului pus pe bon (sysInfo.cashier). */
    @Volatile
    private var casier: String = ""

    /** Semnătura bonului și chitanța plății cu cardul deja aprobate, până la emiterea bonului. */
    @Volatile
    private var cardAprobat: Pair<String, String>? = null

    /**
     * kind defaults to DEVICE, and ruleaza copies it into the FiscalError.
     */
    private class OderoException(
        mesaj: String,
        val kind: FiscalError.Kind = FiscalError.Kind.DEVICE,
    ) : Exception(mesaj)

    /**
     * PORT_IMPLICIT is used whenever the configured port is out of range.
     */
    companion object {
        /** Portul implicit al aplicației OderoPOS. */
        const val PORT_IMPLICIT = 9292

        /**
         * LATIME_TEXT is the number of characters each non-fiscal text line is cut to.
         */
        private const val LATIME_TEXT = 48
        /** Lungimea maximă a numelui articolului pe bon. */
        private const val NUME_MAXIM = 40
        /** Timpul de citire la plata cu cardul: aprobarea vine de pe terminalul bancar. */
        private const val TIMP_PLATA_MS = 180_000
        /** Timpul de citire la o comandă fiscală. */
        private const val TIMP_FISCAL_MS = 60_000
    }
}
