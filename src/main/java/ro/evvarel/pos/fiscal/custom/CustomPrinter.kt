/*
 * Drives a Custom fiscal printer over TCP or USB: each public operation goes through execute,
 * which serializes calls with a mutex, reuses or opens the transport keyed by the connection
 * settings, and maps exceptions to FiscalResult failures. Inside, the inner Link class turns each
 * message into a numbered frame, waits for ACK and then for an STX…ETX reply, and retries while
 * the device reports busy. Receipt helpers such as vinde, anuleazaBon, ejecteaza and tiparesteQr
 * build command strings and send them through a Link. The frame counter, the open connection and
 * the open-receipt flags are instance state shared across calls.
 */
package ro.evvarel.pos.fiscal.custom

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLine
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.UsbSerialTransport
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.fiscal.tremol.TcpTransport
import ro.evvarel.pos.fiscal.tremol.TremolTransport

/**
 * Casă de marcat Custom. Toată conversația cu casa trece prin [Link], care
 * numerotează cadrele, le trece în jurnal și reîncearcă cât timp casa e ocupată.
 */
class CustomPrinter(
    context: Context,
    /** Dispecerul pe care rulează legătura cu casa. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : FiscalPrinter {

    /**
     * Only the application context is kept, because the printer object outlives the caller and the
     * context is needed later to open the USB transport.
     */
    private val appContext = context.applicationContext

    /**
     * The transport and openKey are set together in connect and cleared together in dropConnection
     * and disconnect, so a non-null key always describes the live connection.
     */
    private var connection: TremolTransport? = null
    private var openKey: String? = null
    /**
     * Held for the whole of execute, so a second operation waits until the first one's frames and
     * replies are finished.
     */
    private val mutex = Mutex()

    /**
     * Numărul de cadru al ultimului mesaj trimis; crește modulo 100 la fiecare
     * cadru și pornește iar de la -1 la fiecare legătură nouă.
     */
    private var numarCadru = -1

    /**
     * Updated only from the device's answer in citesteStareaBonurilor and cleared after a
     * cancellation in anuleazaBon.
     */
    override var lastHadOpenReceipt: Boolean = false
        internal set

    override var lastHadOpenNonFiscal: Boolean = false
        private set

    /**
     * The optional queries are wrapped in runCatching so a refusal only drops that log line, but
     * the status query at 1109 is not, so a refusal there fails the whole check.
     */
    override suspend fun checkConnection(config: PosConfig): FiscalResult = execute(config) { link ->
        val seri = citesteSeria(link)
        FiscalLog.add("   serie: " + (seri ?: "necunoscută"))
        runCatching { link.send("1013", "Model și versiune", rapid = true) }
            .getOrNull()?.let { FiscalLog.add("   model: " + it.date.trim()) }
        val stare = link.send("1109", "Stare imprimantă", rapid = true)
        val prob = buildList {
            // Each of the first five characters of the status reply is a flag: '1' means the
            // condition is present, and a short reply simply reports fewer problems.
            if (stare.date.getOrNull(0) == '1') add("capac deschis")
            if (stare.date.getOrNull(1) == '1') add("hârtie terminată")
            if (stare.date.getOrNull(2) == '1') add("hârtia e pe terminate")
            if (stare.date.getOrNull(3) == '1') add("jurnal electronic plin")
            if (stare.date.getOrNull(4) == '1') add("jurnal electronic aproape plin")
        }
        FiscalLog.add("   stare: " + prob.ifEmpty { listOf("nimic de semnalat") }.joinToString(", "))
        citesteStareaBonurilor(link)
        runCatching { link.send("1104", "Număr raport Z", rapid = true) }
            .getOrNull()?.let { FiscalLog.add("   închidere curentă / jurnal: " + it.date.trim()) }
        runCatching { link.send("7012", "Cote TVA", rapid = true) }.getOrNull()?.let { r ->
            // Cota e scrisă fără virgulă: "0900" înseamnă 9%.
            val cote = r.date.trim().chunked(4).take(6).mapIndexed { i, c ->
                val litera = 'A' + i
                // For example, a reply "09001900" gives "A=9.00% B=19.00%", and a chunk that is
                // not a number is logged as it came.
                c.toIntOrNull()?.let { "$litera=${"%.2f".format(it / 100.0)}%" } ?: "$litera=$c"
            }
            FiscalLog.add("   cote TVA: " + cote.joinToString(" "))
        }
        // With serial "ABC123" and an open cover, the message is "Custom ABC123 · capac deschis";
        // with no readable serial and no problems, the trimmed result is just "Custom".
        FiscalResult.Success(null, ("Custom " + (seri ?: "")).trim() + (
            prob.takeIf { it.isNotEmpty() }?.let { " · " + it.joinToString(", ") } ?: ""))
    }

    override suspend fun printReceipt(
        request: FiscalReceiptRequest,
        config: PosConfig,
    ): FiscalResult = execute(config) { link -> printReceiptBody(link, request, config) }

    override suspend fun printNonFiscalText(textLines: List<String>, config: PosConfig): FiscalResult =
        execute(config) { link -> link.printNonFiscalText(config, textLines) }

    /**
     * Runs the cancel sequence whether or not the device reports an open receipt; a refused cancel
     * command becomes a DEVICE failure through execute.
     */
    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult = execute(config) { link ->
        anuleazaBon(link)
        FiscalResult.Success(null)
    }

    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult = execute(config) { link ->
        link.send("4004", "Închidere bon nefiscal", lung = true)
        // The flag is cleared only after the close command succeeds, because a refusal throws
        // before this line.
        lastHadOpenNonFiscal = false
        FiscalResult.Success(null)
    }

    /**
     * Accepts any name and reports success without contacting the device.
     */
    override suspend fun programeazaOperator(nume: String, config: PosConfig): FiscalResult =
        FiscalResult.Success(null)

    override suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult =
        execute(config) { link -> printDailyReportBlock(clearRegisters, link) }

    override suspend fun miscareNumerar(sumaMinor: Long, intrare: Boolean, config: PosConfig): FiscalResult =
        execute(config) { link -> miscareNumerarBlock(intrare, sumaMinor, link) }

    /**
     * Codurile comenzilor de raport și de numerar ale casei Custom nu apar nicăieri în aplicație,
     * deci nu se trimite nimic: răspunsul e cel implicit pentru o operație nesuportată.
     */
    private fun printDailyReportBlock(clearRegisters: Boolean, link: Link): FiscalResult =
        fail(FiscalError.Kind.NOT_CONFIGURED, "Raportul ${if (clearRegisters) "Z" else "X"} se dă de pe casa Custom.")

    /**
     * Same pattern as the report block: nothing is sent, and the caller gets NOT_CONFIGURED.
     */
    private fun miscareNumerarBlock(intrare: Boolean, sumaMinor: Long, link: Link): FiscalResult =
        fail(FiscalError.Kind.NOT_CONFIGURED, "Aparatul ales nu suportă operații de numerar.")

    // ── Bon ────────────────────────────────────────────────────────────────────

    internal suspend fun vinde(link: Link, line: FiscalLine) {
        // The name is passed through CustomProtocol.ascii with a 22-character limit, and an empty
        // result is replaced so the frame never carries a zero-length name.
        val nume = CustomProtocol.ascii(line.name, NUME_MAXIM).ifEmpty { "Articol" }
        val um = CustomProtocol.ascii(line.unit ?: "buc", 5)
        // Articol gratuit (preț 0): se vinde la prețul minim și apoi se aplică
        // discount de 100% pe linie.
        val gratis = line.unitPrice.minor <= 0L
        // A zero or negative price is sent as 1 minor unit, and the 100% discount added below
        // brings the line back to zero.
        val pret = if (gratis) 1L else line.unitPrice.minor

        // Frame layout: department as three digits ("001"), then the 9-digit price, the VAT index,
        // the length-prefixed name and unit, and the 9-digit quantity.
        link.send(
            "33021" + "%03d".format(DEPARTAMENT) + CustomProtocol.suma9(pret) +
                indexTva(line.vatClass) + CustomProtocol.lungime2(nume) + nume +
                CustomProtocol.lungime2(um) + um + CustomProtocol.cantitate9(line.quantity),
            "Vânzare „" + nume.take(20) + "”",
        )

        // Discountul sau adaosul pe linie e o a doua comandă, după articol.
        val procent: Double? = when {
            // A free item always gets a -100% discount, and any discountPercent on that line is
            // ignored.
            gratis -> -100.0
            else -> line.discountPercent?.takeIf { abs(it) >= 0.01 }
        }
        // Percentages whose absolute value is below 0.01 are dropped, so no second command is sent
        // for them; for example, -10.0 sends "3101C01" plus "DISCOUNT" and the percentage.
        procent?.let { p ->
            val reducerePeLinie = p < 0   // valoarea negativă = discount, pozitiva = adaos
            val tip = if (reducerePeLinie) "DISCOUNT" else "MAJORARE"
            link.send(
                "3101" + (if (reducerePeLinie) "C" else "B") + "%02d".format(DEPARTAMENT) +
                    CustomProtocol.lungime2(tip) + tip + CustomProtocol.procent9(p),
                (if (reducerePeLinie) "Discount " else "Adaos ") +
                    "%.2f%%".format(abs(p)),
            )
        }
    }

    /**
     * Anulează bonul deschis: comanda de anulare, apoi închiderea ca bon anulat
     * (al cărei eșec e ignorat) și tăierea hârtiei.
     */
    internal suspend fun anuleazaBon(link: Link) {
        link.send(
            "30018" + CustomProtocol.lungime2("ANULARE BON") + "ANULARE BON" + "000000000",
            "Anulare bon",
        )
        // If the cancel frame itself is refused, the exception leaves before this point and
        // lastHadOpenReceipt stays as it was.
        runCatching { link.send("3011", "Închidere bon anulat", lung = true) }
        ejecteaza(link)
        lastHadOpenReceipt = false
    }

    /**
     * Trimite comanda de tăiere a hârtiei. Un refuz al casei doar se trece în
     * jurnal; o eroare de legătură se propagă.
     */
    internal suspend fun ejecteaza(link: Link) {
        // runCatching also catches IOException, so it is rethrown here and reaches execute, which
        // drops the connection; only refusals stay local.
        runCatching { link.send("3013", "Tăiere hârtie") }
            .onFailure { if (it is IOException) throw it else FiscalLog.add("   tăierea a fost refuzată: ${it.message}") }
    }

    /** Citește dacă pe casă a rămas deschis un bon fiscal sau unul nefiscal. */
    internal suspend fun citesteStareaBonurilor(link: Link) {
        // If the query fails for any reason, the function returns early and both open flags keep
        // their previous values.
        val r = runCatching { link.send("1111", "Stare bonuri", rapid = true) }.getOrNull()
            ?: return
        r.date.trim().let { s ->
            lastHadOpenReceipt = s.getOrNull(0) == '1'
            lastHadOpenNonFiscal = s.getOrNull(1) == '1'
            FiscalLog.add("   bon fiscal deschis: ${if (lastHadOpenReceipt) "da" else "nu"}, " +
                "nefiscal deschis: ${if (lastHadOpenNonFiscal) "da" else "nu"}")
        }
    }

    /**
     * Tipărește un cod QR pe bonul deschis. Se încearcă pe rând două forme ale
     * comenzii; dacă ambele sunt refuzate, QR-ul nu se mai încearcă pe această casă.
     */
    internal suspend fun tiparesteQr(link: Link, text: String) {
        // Keeps characters from space up to but not including '~', then caps the text at 248
        // characters; anything shorter than 3 characters is not printed.
        val curat = buildString { text.forEach { if (it >= ' ' && it < '~') append(it) } }.take(248)
        if (curat.length < 3) return
        FiscalLog.add("   QR: $curat")
        val variante = listOf(
            "30230604" + CustomProtocol.lungime3(curat) + curat,
            "30236230" + CustomProtocol.lungime3(curat) + curat,
        )
        for ((i, cadru) in variante.withIndex()) {
            // The first variant the device accepts ends the function; only a Refuzat moves on to
            // the next one, and connection errors propagate.
            try { link.send(cadru, "Cod QR (varianta ${i + 1})", lung = true); return }
            catch (e: Refuzat) { FiscalLog.add("   casa a refuzat codul QR, varianta ${i + 1}: ${e.message}") }
        }
        // Set only when both variants were refused, and nothing in this class sets it back to
        // false.
        qrNesuportat = true
        FiscalLog.add("   QR-ul nu se mai încearcă pe această casă până la repornirea aplicației")
    }

    @Volatile internal var qrNesuportat = false
        private set

    /** Seria casei: doar literele și cifrele din răspuns, sau null dacă nu se poate citi. */
    private suspend fun citesteSeria(link: Link): String? {
        val r = runCatching { link.send("1008", "Serie casă", rapid = true) }
            .getOrNull() ?: return null
        // Keeps only letters and digits, so padding and separators in the reply are dropped; an
        // empty result becomes null.
        return r.date.filter { it.isLetterOrDigit() }.ifBlank { null }
    }

    // ── Codificare ─────────────────────────────────────────────────────────────

    private fun indexTva(vat: VatClass): String = when (vat) {
        // VAT classes A to E map to indexes "01" to "05", and OTHER maps to "06"; vinde places
        // this two-digit index in the sale frame.
        VatClass.A -> "01"; VatClass.B -> "02"; VatClass.C -> "03"
        VatClass.D -> "04"; VatClass.E -> "05"; VatClass.OTHER -> "06"
    }

    /**
     * Each listed payment type has a fixed one-character code, and any type not listed falls back
     * to "9".
     */
    internal fun codPlata(t: FiscalPaymentType) = when (t) {
        FiscalPaymentType.P0 -> "3"; FiscalPaymentType.P1 -> "1";  FiscalPaymentType.P2 -> "7"
        FiscalPaymentType.P3 -> "4"; FiscalPaymentType.P4 -> "5";  FiscalPaymentType.P5 -> "6"
        FiscalPaymentType.P6 -> "8"; else -> "9"
    }

    internal fun totalBon(r: FiscalReceiptRequest): Long =
        r.lines.sumOf { linie ->
            val valoare = (linie.unitPrice.minor * linie.quantity).roundToLong()
            // The line's discount or surcharge, as sent after the article.
            val procent = linie.discountPercent?.takeIf { abs(it) >= 0.01 } ?: 0.0
            // For example, a unit price of 1000 minor with quantity 2.5 gives 2500, and -10% adds
            // -250, so the line counts as 2250; a zero-price line counts as 0.
            valoare + (valoare * procent / 100.0).roundToLong()
        }

    /** Cod aleator de 12 caractere, fără caracterele ușor de confundat. */
    internal fun codAleator(): String {
        val random = SecureRandom()
        // The alphabet holds 31 characters, which matches the nextInt bound, so each of the 12
        // picks can be any of them.
        return (1..12).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
    }

    /**
     * Locale.US forces a dot as the decimal separator, so 12345 becomes "123.45" whatever the
     * device locale.
     */
    internal fun suma(minor: Long): String = "%.2f".format(Locale.US, minor / 100.0)

    // ── Legătură ───────────────────────────────────────────────────────────────

    /**
     * Rulează [block] pe legătura cu casa, câte o operație odată. O legătură păstrată
     * care s-a dovedit moartă înainte de vreo confirmare se reia o dată pe una nouă.
     */
    private suspend fun execute(
        config: PosConfig,
        block: suspend (Link) -> FiscalResult,
    ): FiscalResult = withContext(io) {
        // Both configuration checks run inside the lock, so a disabled or incomplete setup returns
        // a failure without touching the connection.
        mutex.withLock<FiscalResult> {
            if (!config.fiscalEnabled) {
                return@withLock fail(FiscalError.Kind.DISABLED, "Casa de marcat e dezactivată din Setări.")
            }
            if (!config.fiscalReady) {
                return@withLock fail(
                    FiscalError.Kind.NOT_CONFIGURED,
                    config.motivFiscalInactiv ?: "Lipsesc datele de conexiune ale casei de marcat.",
                )
            }
            val key = connectionKey(config)
            // A change of host, port, USB device or baud rate changes the key, which closes the
            // old transport before a new one is opened.
            if (openKey != key) dropConnection()
            // Captured before connecting: true only when an already-open transport is being
            // reused, which is the only case that qualifies for the retry below.
            val reluata = connection?.isOpen == true
            try {
                val transport = connection?.takeIf { it.isOpen } ?: connect(config, key)
                val link = Link(transport)
                try {
                    block(link)
                } catch (e: IOException) {
                    dropConnection()
                    // Retries only when the reused link received no ACK, STX or reply at all, so
                    // an operation the device may have started is never sent a second time.
                    if (!reluata || link.confirmate > 0) throw e
                    FiscalLog.add("legătura păstrată nu mai era vie; se reia pe una nouă")
                    // The retry builds a new Link on a fresh transport; an IOException from it
                    // goes to the outer handler and is reported as CONNECTION.
                    block(Link(connect(config, key)))
                }
            } catch (e: Refuzat) {
                FiscalLog.add("REFUZAT: " + e.message)
                fail(FiscalError.Kind.DEVICE, e.message ?: "Casa a refuzat comanda.", e)
            } catch (e: IOException) {
                dropConnection()
                val message = e.message ?: "Nu s-a putut contacta casa."
                FiscalLog.add("LEGĂTURĂ: $message")
                fail(FiscalError.Kind.CONNECTION, message, e)
            } catch (e: Exception) {
                dropConnection()
                val message = e.message ?: e.javaClass.simpleName
                FiscalLog.add("EROARE ${e.javaClass.simpleName}: $message")
                fail(FiscalError.Kind.UNKNOWN, message, e)
            }
        }
    }

    private fun connectionKey(config: PosConfig): String = when (config.fiscalTransport) {
        FiscalTransport.TCP -> "TCP:" + config.fiscalTcpHost + ":" + config.fiscalTcpPort
        FiscalTransport.USB -> "USB:" + config.fiscalUsbDevice + ":" + config.fiscalUsbBaud
        else -> config.fiscalTransport.name
    }

    private suspend fun connect(config: PosConfig, key: String): TremolTransport {
        val unde = when (config.fiscalTransport) {
            FiscalTransport.TCP -> config.fiscalTcpHost + ":" + config.fiscalTcpPort
            // A blank USB device name is shown as "automat" in the log only; the blank value is
            // still passed to the transport.
            FiscalTransport.USB -> config.fiscalUsbDevice.ifBlank { "automat" }
            else -> "—"
        }
        FiscalLog.add("── Custom, legătură " + config.fiscalTransport.name + ": " + unde)
        val transport: TremolTransport = when (config.fiscalTransport) {
            FiscalTransport.TCP -> TcpTransport(config.fiscalTcpHost, config.fiscalTcpPort, "")
            FiscalTransport.USB -> UsbSerialTransport(appContext, config.fiscalUsbDevice, config.fiscalUsbBaud, 7, 1)
            else -> throw IOException("Casa Custom se leagă prin rețea sau USB. Alege una din ele în Setări.")
        }
        // USB gets the longer limit, 60 s, while TCP gets 12 s.
        openOrGiveUp(
            transport,
            if (config.fiscalTransport == FiscalTransport.USB) OPEN_USB_TIMEOUT_MS else OPEN_TIMEOUT_MS,
        )
        FiscalLog.add("legătură deschisă")
        connection = transport
        openKey = key
        // Each new transport starts frame numbering again, so the first frame sent on it is number
        // 0.
        numarCadru = -1
        return transport
    }

    private suspend fun dropConnection() {
        // The settle delay below runs only when there was a transport to close, so dropping an
        // empty state costs no time.
        val aveaLegatura = connection != null
        runCatching { connection?.close() }
        connection = null
        openKey = null
        // Casa are nevoie de o scurtă pauză înainte de o nouă legătură.
        if (aveaLegatura) delay(RECONNECT_SETTLE_MS)
    }

    /**
     * Unlike dropConnection, this does not suspend, so it closes without the settle delay.
     */
    override fun disconnect() {
        runCatching { connection?.close() }
        connection = null
        openKey = null
    }

    /** Deschide transportul, dar renunță (și îl închide) dacă nu reușește în [limitaMs]. */
    private suspend fun openOrGiveUp(transport: TremolTransport, limitaMs: Long) {
        coroutineScope {
            // The open runs in a separate coroutine so the timeout can stop waiting; its own
            // exception is wrapped in a Result and rethrown below.
            val deschidere = async(io) { runCatching { transport.open() } }
            val gata = withTimeoutOrNull(limitaMs) { deschidere.await() }
            if (gata != null) {
                // Rethrows the exception from open, if there was one; a successful open returns
                // normally.
                gata.getOrThrow()
            } else {
                runCatching { transport.close() }
                throw IOException("Casa nu răspunde la conectare. Verifică dacă e pornită, adresa IP și dacă nu e legată la alt calculator sau altă tabletă.")
            }
        }
    }

    private fun fail(kind: FiscalError.Kind, message: String, cause: Throwable? = null): FiscalResult.Failure =
        FiscalResult.Failure(FiscalError(kind, message, cause))

    private companion object {
        // ACK wait, then the reply wait after ACK: long 90 s, normal 15 s, quick 5 s.
        const val ASTEPTARE_ACK_MS = 2500L
        const val ASTEPTARE_LUNGA_MS = 90000L
        const val ASTEPTARE_MS = 15000L
        const val ASTEPTARE_RAPIDA_MS = 5000L
        const val ASTEPTARE_Z_MS = 120000L
        const val DEPARTAMENT = 1
        // Up to 3 sends of the same frame while no ACK arrives, and up to 10 new frames while the
        // device reports busy.
        const val INCERCARI_CADRU = 3
        const val INCERCARI_OCUPAT = 10
        // Body reads stop at 2048 bytes, and each byte may take up to 3 s.
        const val MAX_CADRU = 2048
        const val NUME_MAXIM = 22
        const val OPEN_TIMEOUT_MS = 12000L
        const val OPEN_USB_TIMEOUT_MS = 60000L
        const val PAUZA_OCUPAT_MS = 1000L
        const val RECONNECT_SETTLE_MS = 400L
        const val REST_CADRU_MS = 3000
    }

    /**
     * Wraps one transport for one execute call; the frame counter lives in the enclosing printer,
     * so every Link on the same connection continues the same numbering.
     */
    internal inner class Link(private val transport: TremolTransport) {
        /** Câte confirmări și răspunsuri a primit casa pe această legătură. */
        var confirmate = 0
            private set

        /**
         * Trimite un mesaj și întoarce răspunsul. Cât timp casa răspunde că e ocupată
         * (ERR97/ERR98), mesajul se retrimite după o pauză; orice altă eroare e un refuz.
         */
        suspend fun send(
            mesaj: String,
            label: String,
            rapid: Boolean = false,
            lung: Boolean = false,
        ): CustomProtocol.Raspuns {
            // The first four characters are passed to CustomProtocol.citeste along with the reply.
            val comanda = mesaj.take(4)
            var incercare = 0
            while (true) {
                if (incercare >= INCERCARI_OCUPAT) {
                    throw Refuzat("$label — casa a rămas ocupată. Încearcă din nou peste câteva secunde.")
                }
                // Each attempt, including busy retries, takes the next number: -1 becomes 0 first,
                // and 99 wraps to 0.
                numarCadru = (numarCadru + 1) % 100
                val cadru = CustomProtocol.cadru(numarCadru, mesaj)
                if (incercare == 0) FiscalLog.add("→ $label")
                // Bytes left over from an earlier exchange are discarded so they are not read as
                // part of this reply.
                val aruncati = transport.drain()
                if (aruncati > 0) FiscalLog.add("   s-au aruncat $aruncati octeți rămași de dinainte")
                val raspuns = trimite(cadru, comanda, label, rapid, lung)
                if (raspuns.date.isNotBlank()) FiscalLog.add("   date: " + raspuns.date.take(160))
                confirmate++
                val eroare = raspuns.eroare ?: return raspuns
                // Only 97 and 98 lead to another attempt; any other code is thrown as a refusal,
                // for example 5 reported as "ERR05".
                if (eroare != 97 && eroare != 98) {
                    throw Refuzat(
                        "$label — " + CustomProtocol.mesaj(eroare) +
                            " (ERR" + eroare.toString().padStart(2, '0') + ")",
                        eroare,
                    )
                }
                FiscalLog.add("   casa e ocupată; se reîncearcă")
                delay(PAUZA_OCUPAT_MS)
                incercare++
            }
        }

        /**
         * Trimite cadrul și așteaptă răspunsul. Fără confirmare (ACK), cadrul se
         * retrimite; după confirmare se așteaptă răspunsul cât permite tipul comenzii.
         */
        private suspend fun trimite(
            cadru: ByteArray,
            comanda: String,
            label: String,
            rapid: Boolean,
            lung: Boolean,
        ): CustomProtocol.Raspuns {
            for (incercare in 0 until INCERCARI_CADRU) {
                if (incercare > 0) FiscalLog.add("   reîncercare ${incercare + 1} (același cadru)")
                transport.write(cadru)
                FiscalLog.addFrame("  →", cadru)
                // The first deadline covers only the ACK; once the ACK arrives, the deadline is
                // reset once, by the lung, rapid or normal wait, in that order of priority.
                var termen = System.currentTimeMillis() + ASTEPTARE_ACK_MS
                var confirmat = false
                while (true) {
                    // The longest wait, ASTEPTARE_LUNGA_MS, fits in an Int.
                    val ramas = (termen - System.currentTimeMillis()).toInt()
                    if (ramas <= 0) break
                    // Bytes other than STX, ACK and NACK, including a negative result, are ignored
                    // and the loop waits until the deadline.
                    val octet = transport.readByte(ramas)
                    if (octet == 2) { confirmate++; return citesteCorp(comanda) }   // STX
                    if (octet == 6) {   // ACK
                        if (!confirmat) {
                            termen = System.currentTimeMillis() +
                                (if (lung) ASTEPTARE_LUNGA_MS else if (rapid) ASTEPTARE_RAPIDA_MS else ASTEPTARE_MS)
                            confirmat = true
                            confirmate++
                        }
                        continue
                    }
                    if (octet == 21) {   // NACK
                        FiscalLog.add("  ← NACK (cadrul n-a fost primit corect)")
                        // A NACK ends this attempt at once, and the same frame is written again if
                        // attempts remain.
                        break
                    }
                }
                // Once acknowledged, the frame is never written again: the timeout is reported as
                // an I/O error that asks the user to check the paper.
                if (confirmat) {
                    throw IOException("$label — casa a primit comanda, dar nu a răspuns la timp. Verifică bonul pe hârtie.")
                }
                FiscalLog.add("   nicio confirmare de la casă")
            }
            throw IOException("$label — casa nu a răspuns. Verifică dacă e pornită și legată la tabletă.")
        }

        /** Citește corpul răspunsului până la ETX. */
        private fun citesteCorp(comanda: String): CustomProtocol.Raspuns {
            val corp = ByteArrayOutputStream()
            // If 2048 bytes arrive without ETX, reading stops and the bytes so far are parsed as
            // they are.
            while (corp.size() < MAX_CADRU) {
                val octet = transport.readByte(REST_CADRU_MS)
                if (octet < 0) throw IOException("Răspuns incomplet de la casă.")
                if (octet == 3) break
                corp.write(octet)
            }
            val octeti = corp.toByteArray()
            FiscalLog.addFrame("  ←", octeti)
            // ISO-8859-1 maps each byte to exactly one character, so the parser sees the body byte
            // for byte.
            return CustomProtocol.citeste(String(octeti, Charsets.ISO_8859_1), comanda)
        }
    }

    /** Casa a refuzat comanda; [cod] e codul de eroare al casei, sau -1. */
    internal class Refuzat(mesaj: String, val cod: Int = -1) : Exception(mesaj)
}
