/*
 * Drives a fiscal cash register through ZFPLabServer, implementing FiscalPrinter with one HTTP GET
 * per device command. Every public operation runs inside ruleaza, which checks the config,
 * switches to the I/O dispatcher and maps exceptions to FiscalResult.Failure kinds. Each command
 * goes through comanda, which sends the Settings connection parameters before the first command of
 * a session, remembers them in settingsAplicate, and resends them and retries once after code 53.
 * cere builds the URL, picks a read timeout, reads the body with citesteDocument and parses it
 * with Raspuns.dinXml. disconnect clears settingsAplicate, so the next command resends Settings.
 */
package ro.evvarel.pos.fiscal

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.evvarel.pos.config.PosConfig

/**
 * Casa de marcat fiscală prin ZFPLabServer. Fiecare comandă e o cerere HTTP GET de forma
 * `<baseUrl>/Nume(param=valoare,...)`, iar răspunsul e un document cu `<Res Code="...">`;
 * un cod diferit de 0 înseamnă eroare.
 */
class ZfpLabPrinter(
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : FiscalPrinter {

    /**
     * Set only by citesteStarea, which runs during checkConnection, from ReadStatus; if that read
     * fails, the previous value is kept.
     */
    override var lastHadOpenReceipt: Boolean = false
        private set

    override var lastHadOpenNonFiscal: Boolean = false
        private set

    /** Parametrii Settings trimiși cu succes; null cât timp trebuie (re)trimiși înaintea următoarei comenzi. */
    private var settingsAplicate: String? = null

    /**
     * Limits and codes shared by the command path; the timeouts apply to every request made by
     * cere.
     */
    private companion object {
        /** Codul ZFPLabServer pentru „nu am configurarea Settings pe conexiunea asta”; după el se retrimite configurarea și se reia comanda. */
        private const val COD_SETARI_LIPSA = 53

        /**
         * Connect timeout for every request, in milliseconds.
         */
        private const val TIMEOUT_CONECTARE_MS = 4_000

        /**
         * Read timeout for commands that cere does not classify as printing.
         */
        private const val TIMEOUT_CITIRE_MS = 8_000

        /** Timeout de citire pentru comenzile care tipăresc (PrintText, *Close*, Print*). */
        private const val TIMEOUT_TIPARIRE_MS = 20_000

        /**
         * Maximum operator name length applied in programeazaOperator after cleaning, before
         * trimming.
         */
        private const val NUME_OPERATOR_MAX = 20

        /** Câte caractere citim cel mult dintr-un răspuns. */
        private const val MAX_RASPUNS = 65_536
    }

    /**
     * Logs the model when ReadVersion returns a Model field, then refreshes the open-document
     * flags; the ReadStatus part never fails the check.
     */
    override suspend fun checkConnection(config: PosConfig): FiscalResult = ruleaza(config) {
        comanda(config, "ReadVersion").valoare("Model")?.let { model -> FiscalLog.add("   model: $model") }
        citesteStarea(config)
        FiscalResult.Success(null)
    }

    override suspend fun printReceipt(
        request: FiscalReceiptRequest,
        config: PosConfig,
    ): FiscalResult = ruleaza(config) {
        // Thrown as IllegalArgumentException, which ruleaza reports as UNKNOWN with this message.
        require(request.lines.isNotEmpty()) { "Bon fără linii" }

        // Without a customer a plain receipt is opened, otherwise a document carrying customer
        // data, with the VAT number cut to 15 characters and name and address to 30.
        val deschidere = request.customer
        if (deschidere == null) {
            comanda(
                config, "OpenReceipt",
                "OperNum" to config.fiscalOperatorNumber.toString(),
                "OperPass" to config.fiscalOperatorPassword,
                "OptionFiscalReceiptPrintType" to config.fiscalPrintMode.code,
            )
        } else {
            comanda(
                config, "OpenSpecialDocumentReceipt",
                "OperNum" to config.fiscalOperatorNumber.toString(),
                "OperPass" to config.fiscalOperatorPassword,
                "OptionCustomerReceiptPrintType" to config.fiscalPrintMode.customerCode,
                "CustomerVATNum" to deschidere.vatNumber.take(15),
                "InvRecipient" to deschidere.name.orEmpty().take(30),
                "Address" to deschidere.address.orEmpty().take(30),
            )
        }
        // Opening stays outside the try, so a failed open is not followed by CancelReceipt.
        try {
            request.lines.forEach { linie ->
                val parametri = mutableListOf(
                    "" to linie.name,
                    "OptionVATClass" to linie.vatClass.letter,
                    "Price" to suma(linie.unitPrice.minor),
                    "Quantity" to cantitate(linie.quantity),
                )
                // DiscAddP se trimite doar pentru liniile cu discount.
                linie.discountPercent?.let { d -> parametri.add("DiscAddP" to procentaj(d)) }
                // One sale command per line, in the order of request.lines; a failure stops the
                // remaining lines and jumps to the cancel below.
                comanda(config, "SellPLUwithSpecifiedVAT", *parametri.toTypedArray())
            }

            val plati = request.payments
            // O singură plată cash fără nume se închide direct cu CashPayCloseReceipt.
            val plata = plati.singleOrNull()
            // Shortcut only when there is exactly one payment, its type code is "0" and it has no
            // name; an empty payment list falls to the else branch and sends only CloseReceipt.
            if (plata != null && plata.type.code == "0" && plata.name == null) {
                comanda(config, "CashPayCloseReceipt")
            } else {
                // Each payment is sent with its amount in major units, e.g. 2550 minor units go
                // through suma as 25.5, and CloseReceipt follows the last one.
                plati.forEach { plata ->
                    comanda(config, "Payment",
                        "OptionPaymentType" to plata.type.code,
                        "Amount" to suma(plata.amount.minor),
                    )
                }
                comanda(config, "CloseReceipt")
            }
        } catch (eroare: Exception) {
            // Anulăm bonul rămas deschis, dar propagăm eroarea originală.
            runCatching { comanda(config, "CancelReceipt") }
            // Rethrowing lets ruleaza classify the original error; a failure of CancelReceipt
            // itself is swallowed by runCatching.
            throw eroare
        }
        FiscalResult.Success(null)
    }

    override suspend fun printNonFiscalText(
        textLines: List<String>,
        config: PosConfig,
    ): FiscalResult = ruleaza(config) {
        // The receipt is opened outside the try, so a failed open skips the close in finally.
        comanda(
            config, "OpenNonFiscalReceipt",
            "OperNum" to config.fiscalOperatorNumber.toString(),
            "OperPass" to config.fiscalOperatorPassword,
            "OptionNonFiscalPrintType" to "1",
        )
        try {
            // Blank lines are sent as a single space.
            textLines.forEach { linie ->
                comanda(config, "PrintText", "Text" to linie.ifBlank { " " })
            }
        } finally {
            // The close runs even after a PrintText failure; its own failure is swallowed, so the
            // success below still returns when only the close fails.
            runCatching { comanda(config, "CloseNonFiscalReceipt") }
        }
        FiscalResult.Success(null)
    }

    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult = ruleaza(config) {
        comanda(config, "CancelReceipt")
        FiscalResult.Success(null)
    }

    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult = ruleaza(config) {
        comanda(config, "CloseNonFiscalReceipt")
        FiscalResult.Success(null)
    }

    override suspend fun programeazaOperator(
        nume: String,
        config: PosConfig,
    ): FiscalResult = ruleaza(config) {
        // Clean first, then cut to NUME_OPERATOR_MAX, then trim, so trailing spaces left by the
        // cut are dropped.
        val curat = curata(nume).take(NUME_OPERATOR_MAX).trim()
        val citit = comanda(
            config, "ReadOperatorNamePassword",
            "Number" to config.fiscalOperatorNumber.toString(),
        ).valoare("Name")
        // Compares trimmed names ignoring case; when the device returns no Name, citit is null,
        // the comparison is false and the operator is programmed.
        if (citit?.trim().equals(curat, ignoreCase = true)) {
            FiscalLog.add("   casa are deja numele „$curat” pe operatorul ${config.fiscalOperatorNumber}")
            return@ruleaza FiscalResult.Success(null)
        }
        comanda(
            config, "ProgOperator",
            "Number" to config.fiscalOperatorNumber.toString(),
            "Name" to curat,
            "Password" to config.fiscalOperatorPassword,
        )
        FiscalResult.Success(null)
    }

    override suspend fun printDailyReport(
        config: PosConfig,
        clearRegisters: Boolean,
    ): FiscalResult = ruleaza(config) {
        // The OptionZeroing value is chosen from clearRegisters.
        comanda(
            config, "PrintDailyReport",
            "OptionZeroing" to if (clearRegisters) "" else "",
        )
        FiscalResult.Success(null)
    }

    override suspend fun miscareNumerar(
        sumaMinor: Long,
        intrare: Boolean,
        config: PosConfig,
    ): FiscalResult = ruleaza(config) {
        // Since the infix to binds looser than +, the sign is prefixed to the amount, e.g. 5000
        // with intrare false sends "-" followed by suma(5000).
        comanda(
            config, "ReceivedOnAccount_PaidOut",
            "OperNum" to config.fiscalOperatorNumber.toString(),
            "OperPass" to config.fiscalOperatorPassword,
            "Amount" to (if (intrare) "" else "-") + suma(sumaMinor),
        )
        FiscalResult.Success(null)
    }

    override fun disconnect() {
        // Settings se retrimite la următoarea comandă.
        settingsAplicate = null
    }

    // ---------------------------------------------------------------------
    // Wire
    // ---------------------------------------------------------------------

    /** Citește dacă pe casă e deschis un bon fiscal sau un document nefiscal; erorile se ignoră. */
    private suspend fun citesteStarea(config: PosConfig) {
        // Any failure, including a device error, leaves both flags unchanged and returns silently.
        val status = runCatching { comanda(config, "ReadStatus") }.getOrNull() ?: return
        // A flag counts as set only when the field is "1" or "true" in any case, per
        // Raspuns.adevarat.
        lastHadOpenReceipt = status.adevarat("Opened_Fiscal_Receipt")
        lastHadOpenNonFiscal = status.adevarat("Opened_Non_fiscal_Receipt")
        if (lastHadOpenReceipt) FiscalLog.add("   stare: bon fiscal deschis")
        if (lastHadOpenNonFiscal) FiscalLog.add("   stare: document nefiscal deschis")
    }

    /** Rulează blocul pe dispatcher-ul de I/O și transformă erorile în [FiscalResult.Failure]. */
    private suspend fun ruleaza(
        config: PosConfig,
        bloc: suspend () -> FiscalResult,
    ): FiscalResult = withContext(io) {
        // These checks run before any network call, so a disabled or unconfigured printer never
        // sends a request.
        if (!config.fiscalEnabled) {
            return@withContext esec(FiscalError.Kind.DISABLED, "Casa de marcat e oprită din Setări.")
        }
        if (config.fiscalZfpLabHost.isBlank()) {
            return@withContext esec(
                FiscalError.Kind.NOT_CONFIGURED,
                "Lipsește adresa calculatorului cu ZFPLabServer.",
            )
        }
        // Exceptions thrown inside bloc, including the require in printReceipt, become failures
        // here instead of propagating.
        try {
            bloc()
        } catch (eroare: RaspunsDeEroare) {
            // Serverul a răspuns, dar cu Code ≠ 0.
            FiscalLog.add("EROARE server: ${eroare.message}")
            esec(FiscalError.Kind.DEVICE, eroare.message.orEmpty(), eroare)
        } catch (eroare: IOException) {
            FiscalLog.add("EROARE rețea: ${eroare.message}")
            esec(
                FiscalError.Kind.CONNECTION,
                "Nu răspunde ZFPLabServer la ${config.fiscalZfpLabHost}:${config.fiscalZfpLabPort}. " +
                    "Verifică dacă aplicația e pornită, dacă ascultă în rețea și dacă portul e deschis în firewall.",
                eroare,
            )
        } catch (eroare: Exception) {
            FiscalLog.add("EROARE ${eroare.javaClass.simpleName}: ${eroare.message}")
            esec(FiscalError.Kind.UNKNOWN, eroare.message ?: eroare.javaClass.simpleName, eroare)
        }
    }

    /**
     * Trimite o comandă, aplicând mai întâi Settings dacă n-au fost trimise. La cod 53 se retrimit
     * Settings din config și se reia comanda o singură dată.
     */
    internal suspend fun comanda(
        config: PosConfig,
        nume: String,
        vararg parametri: Pair<String, String>,
    ): Raspuns {
        // Settings itself is exempt, otherwise sending Settings would recurse into aplicaSettings.
        if (settingsAplicate == null && nume != "Settings") aplicaSettings(config)
        return try {
            cere(config, nume, *parametri)
        } catch (eroare: RaspunsDeEroare) {
            // Only code 53 triggers the retry; the second cere is outside the try, so a repeated
            // 53 or any other error propagates.
            if (eroare.cod != COD_SETARI_LIPSA) throw eroare
            FiscalLog.add("   serverul a uitat configurarea — o retrimitem")
            settingsAplicate = null
            aplicaSettings(config)
            cere(config, nume, *parametri)
        }
    }

    /** Trimite parametrii Settings din config, din forma `cheie<sep>valoare,...`. */
    private suspend fun aplicaSettings(config: PosConfig) {
        // A blank setting is reported as code 53 so it surfaces as a DEVICE failure with setup
        // guidance.
        val settings = config.fiscalZfpLabSettings.trim()
        if (settings.isBlank()) {
            throw RaspunsDeEroare(
                COD_SETARI_LIPSA,
                "ZFPLabServer nu știe cum să ajungă la casă. Completează parametrii Settings în " +
                    "Setări → Casă de marcat, de exemplu „tcp=1,ip=10.10.10.113,port=8000” sau „tcp=0,com=COM3,baud=115200”.",
            )
        }
        // Pairs that do not split into exactly two parts are dropped silently; names and values
        // are trimmed.
        val parametri = settings.split(',').mapNotNull { pereche ->
            val (nume, valoare) = pereche.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            nume.trim() to valoare.trim()
        }
        cere(config, "Settings", *parametri.toTypedArray())
        // Se memorează abia după ce serverul a acceptat cererea.
        settingsAplicate = settings
    }

    private fun cere(config: PosConfig, nume: String, vararg parametri: Pair<String, String>): Raspuns {
        // Parameter values pass through curata before being joined; names are sent as given.
        val comanda = "$nume(${parametri.joinToString(",") { "${it.first}=${curata(it.second)}" }})"
        FiscalLog.add("" + comanda)
        // URLEncoder turns spaces into "+", so they are rewritten as %20 for a URL path, while
        // encoded parentheses are restored to literal ones.
        val linie = buildString {
            append(config.zfpLabBaseUrl.trimEnd(*charArrayOf()))
            append('/')
            append(
                URLEncoder.encode(comanda, "UTF-8")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("", "=")
                    .replace("", ",")
                    .replace("+", "%20"),
            )
        }

        val conexiune = (URL(linie).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_CONECTARE_MS
            // Commands that print get 20 s, e.g. CashPayCloseReceipt contains "Close"; others such
            // as ReadStatus get 8 s.
            readTimeout = if (nume == "PrintText" || nume.contains("Close") || nume.startsWith("Print")) TIMEOUT_TIPARIRE_MS else TIMEOUT_CITIRE_MS
            setRequestProperty("Connection", "keep-alive")
        }
        val timpStart = System.currentTimeMillis()

        // Reading responseCode sends the request; on failure the error stream is drained, the
        // connection dropped and the error rethrown.
        val code = try {
            conexiune.responseCode
        } catch (eroare: IOException) {
            runCatching { conexiune.errorStream?.use { it.readBytes() } }
            conexiune.disconnect()
            throw eroare
        }
        // Time until the status line and headers arrived, logged next to the total time.
        val latentaAntet = System.currentTimeMillis() - timpStart

        // The body is read only for 2xx codes; the connection is dropped unless the stream was
        // read to its end, so stopping at a complete document also disconnects.
        val continut = if (code in 200..299) {
            // Dacă fluxul n-a fost citit până la capăt, conexiunea nu se mai refolosește.
            val document = conexiune.inputStream?.let(::citesteDocument)
            document?.text.orEmpty().also {
                if (document == null || !document.pinaLaCapat) conexiune.disconnect()
            }
        } else {
            // An error body is still parsed below, so a non-2xx reply with a Res code becomes a
            // device error, otherwise an IOException.
            conexiune.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty().also {
                conexiune.disconnect()
            }
        }
        val timpTotal = System.currentTimeMillis() - timpStart
        FiscalLog.add("" + timpTotal + "" + latentaAntet + " ms până la antete) " + continut.take(200))

        return Raspuns.dinXml(continut)
    }

    /**
     * Citește răspunsul până la sfârșitul documentului `<Res>`, până la sfârșitul fluxului, până la
     * [MAX_RASPUNS] caractere sau până la timeout; la timeout se păstrează ce s-a primit.
     */
    @Throws(IOException::class)
    private fun citesteDocument(flux: InputStream): Corp {
        // Reads one character at a time so it can stop as soon as the document closes, without
        // waiting for the stream to end.
        val reader = flux.bufferedReader()
        val dreapta = StringBuilder()
        var c = ' '
        val pinaLaCapat = try {
            while (dreapta.length < MAX_RASPUNS) {
                val ch = reader.read()
                // End of stream is the only case that reports the body as read to its end.
                if (ch < 0) return Corp(dreapta.toString(), pinaLaCapat = true)
                c = ch.toChar()
                dreapta.append(c)
                if (c == '>' && documentComplet(dreapta)) break
            }
            // Reaching the size cap or a complete document counts as not read to the end.
            false
        } catch (e: SocketTimeoutException) {
            FiscalLog.add("   citire întreruptă de timeout; se folosește ce s-a primit")
            false
        }
        return Corp(dreapta.toString(), pinaLaCapat)
    }

    /**
     * True for a closing Res tag, or for a body ending in "/>" with exactly one "<Res" and no
     * closing tag, e.g. <Res Code="0"/>.
     */
    private fun documentComplet(text: CharSequence): Boolean {
        val p = text.toString().trimEnd()
        if (p.endsWith("</Res>")) return true
        return p.endsWith("/>") &&
            "</Res>" !in p &&
            p.indexOf("<Res") >= 0 &&
            p.indexOf("<Res") == p.lastIndexOf("<Res")
    }

    private class Corp(
        val text: String,
        val pinaLaCapat: Boolean,
    )

    /** Câmpurile Name/Value dintr-un răspuns cu Code = 0. */
    internal class Raspuns(private val campuri: Map<String, String>) {

        /**
         * Returns null when the field is absent.
         */
        fun valoare(nume: String): String? = campuri[nume]

        fun adevarat(nume: String): Boolean {
            val v = campuri[nume] ?: return false
            return v == "1" || v.equals("true", ignoreCase = true)
        }

        companion object {
            /**
             * Matches only a Code attribute directly after the Res tag name, allowing a minus
             * sign.
             */
            private val COD = Regex("<Res\\s+Code=\"(-?\\d+)\"")
            /**
             * Name must be followed by whitespace and Value, in that order, for a field to be
             * picked up.
             */
            private val CAMP = Regex("Name=\"([^\"]*)\"\\s+Value=\"([^\"]*)\"")

            @Throws(IOException::class, RaspunsDeEroare::class)
            fun dinXml(corp: String): Raspuns {
                // A body without a parsable code is treated as a network-level failure.
                val cod = COD.find(corp)?.groupValues?.get(1)?.toIntOrNull()
                    ?: throw IOException("Răspuns pe care nu îl înțelegem de la ZFPLabServer.")
                if (cod != 0) {
                    // The first field's Value is the error detail, e.g. code 5 with Value="x"
                    // gives "ZFPLabServer a răspuns cu eroarea 5: x".
                    val detaliu = CAMP.findAll(corp).firstOrNull()?.groupValues?.get(2)
                    throw RaspunsDeEroare(cod, mesajPentruCod(cod, detaliu))
                }
                // With duplicate names, associate keeps the last value.
                return Raspuns(
                    CAMP.findAll(corp).associate { it.groupValues[1] to it.groupValues[2] },
                )
            }

            private fun mesajPentruCod(cod: Int, detaliu: String?): String {
                if (cod == COD_SETARI_LIPSA) {
                    return "ZFPLabServer nu are configurarea de conectare pentru sesiunea asta (cod 53). " +
                        "Verifică parametrii Settings din Setări."
                }
                // Without a non-blank detail the message ends with a period instead.
                val final = detaliu?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "."
                return "ZFPLabServer a răspuns cu eroarea $cod$final"
            }
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /** Răspuns al ZFPLabServer cu Code ≠ 0. */
    internal class RaspunsDeEroare(val cod: Int, mesaj: String) : Exception(mesaj)

    /**
     * If cleaning leaves nothing, an originally empty value stays empty and any other value
     * becomes a single space.
     */
    private fun curata(valoare: String): String {
        return valoare
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
            .ifEmpty { valoare.takeIf { it.isEmpty() } ?: " " }
    }

    /**
     * Converts minor units to major by dividing by 100.0, e.g. 1250 becomes 12.5 before
     * formatting; Locale.US fixes the number formatting regardless of device locale.
     */
    internal fun suma(minor: Long): String = String.format(Locale.US, "", minor / 100.0)

    internal fun cantitate(valoare: Double): String = String.format(Locale.US, "", valoare)

    internal fun procentaj(valoare: Double): String = String.format(Locale.US, "", valoare)

    /**
     * Wraps kind, message and optional cause into a failure result without throwing.
     */
    internal fun esec(kind: FiscalError.Kind, mesaj: String, cauza: Throwable? = null): FiscalResult.Failure =
        FiscalResult.Failure(FiscalError(kind, mesaj, cauza))
}
