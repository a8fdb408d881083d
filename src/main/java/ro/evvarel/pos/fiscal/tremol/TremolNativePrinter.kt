/*
 * Sends fiscal printer commands to a TREMOL device over its serial protocol, using a Bluetooth,
 * TCP or USB transport. Every public operation goes through execute, which runs on the io
 * dispatcher under a mutex, checks the fiscal settings, reuses the open transport when the
 * connection key still matches, and hands a Link to the operation's block. Link frames each
 * command with a 7-bit sequence number, discards leftover input, writes the frame, reads the reply
 * and retries it, and counts the replies the device confirmed. execute maps exceptions to
 * FiscalResult.Failure kinds. After an IOException it drops the connection, and a reused
 * connection on which nothing was confirmed gets one retry on a fresh one.
 */
package ro.evvarel.pos.fiscal.tremol

import android.content.Context
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalOperator
import ro.evvarel.pos.fiscal.FiscalOperatorsResult
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.UsbSerialTransport

/**
 * Acces direct la casa de marcat TREMOL, peste protocolul ei serial
 * (Bluetooth, TCP sau USB).
 */
class TremolNativePrinter(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : FiscalPrinter {

    /**
     * The application context is what connect passes to the Bluetooth and USB transports.
     */
    private val appContext = context.applicationContext

    /**
     * Serializes every execute call, so only one command exchange or connection change runs at a
     * time; disconnect does not take this lock.
     */
    private val mutex = Mutex()
    /**
     * The transport kept open between calls; execute reuses it while openKey equals the key of the
     * current config and the transport still reports isOpen.
     */
    private var connection: TremolTransport? = null

    // Ultima stare citită de la aparat (comanda 0x20).
    override var lastHadOpenReceipt: Boolean = false
        /**
         * Only checkConnection sets these flags, from a status reply; the other operations leave
         * them unchanged.
         */
        private set
    override var lastHadOpenNonFiscal: Boolean = false
        private set
    /**
     * The connection key of the config that opened the current connection; it is null once the
     * connection is dropped.
     */
    private var openKey: String? = null

    /** Contorul mesajelor trimise, pe 7 biți. */
    private var sequence = 0

    /**
     * Errors while reading the model, even IOException or DeviceRefused, are swallowed by
     * runCatching, so they neither fail the check nor trigger execute's reconnect; only the status
     * read can fail it.
     */
    override suspend fun checkConnection(config: PosConfig): FiscalResult = execute(config) { link ->
        // modelul e doar informativ; dacă nu vine, se trece mai departe
        runCatching {
            val model = link.send(0x21, label = "Citire model", waits = PROBE_WAITS_MS)
            if (model is TremolProtocol.Response.Message) FiscalLog.add("   model: ${model.data.trim()}")
        }
        // The flags are updated only when the reply carries data (Message); an Acknowledged reply
        // leaves lastHadOpenReceipt and lastHadOpenNonFiscal as they were.
        val status = link.send(0x20, label = "Citire stare", waits = PROBE_WAITS_MS)
        if (status is TremolProtocol.Response.Message) {
            val notes = TremolProtocol.describeStatusBytes(status.bytes)
            if (notes.isEmpty()) {
                FiscalLog.add("   stare: nimic de semnalat")
            } else {
                notes.forEach { FiscalLog.add("   stare: $it") }
            }
            val stare = TremolProtocol.readStatus(status.bytes)
            lastHadOpenReceipt = stare.bonFiscalDeschis
            lastHadOpenNonFiscal = stare.bonNefiscalDeschis
            if (!stare.fiscalizat) FiscalLog.add("   ATENȚIE: aparatul nu e fiscalizat")
        }
        FiscalResult.Success(null)
    }

    override suspend fun readOperators(config: PosConfig): FiscalOperatorsResult {
        val operators = mutableListOf<FiscalOperator>()
        val operatorCount = 20
        // The block fills operators in place; the list is returned only on Success, so partial
        // contents are discarded on Failure.
        val result = execute(config) { link -> link.readOperatorsResult(operatorCount, operators) }
        return when (result) {
            is FiscalResult.Success -> FiscalOperatorsResult.Success(operators)
            is FiscalResult.Failure -> FiscalOperatorsResult.Failure(result.error)
        }
    }

    override suspend fun printReceipt(
        request: FiscalReceiptRequest,
        config: PosConfig,
    ): FiscalResult = execute(config) { link ->
        asteaptaSaTermineDeTiparit(link)
        // The body runs only after the busy poll, so its commands are not sent while the device is
        // still printing.
        link.printReceiptBody(request, config, this@TremolNativePrinter)
    }

    /**
     * Întreabă starea aparatului până răspunde, ca să nu trimitem comenzi
     * cât timp încă tipărește.
     */
    private suspend fun asteaptaSaTermineDeTiparit(link: Link) {
        // At most 20 status polls, each with a single 600 ms wait for the first byte; the first
        // answered poll returns. A refused status also counts as a failure here, and if all polls
        // fail the method returns quietly and the caller goes on anyway.
        repeat(ASTEPTARE_INCERCARI) {
            if (runCatching { link.send(0x20, label = "Aștept aparatul", waits = ASTEPTARE_PAS_MS) }.isSuccess) return
        }
    }

    override suspend fun printNonFiscalText(
        textLines: List<String>,
        config: PosConfig,
    ): FiscalResult = execute(config) { link ->
        asteaptaSaTermineDeTiparit(link)
        // The open-document payload is the operator number, the password padded to 4 characters,
        // then the literal fields "0" and "1".
        val data = TremolProtocol.data(
            config.fiscalOperatorNumber.toString(),
            config.fiscalOperatorPassword.fixedWidth(PASSWORD_WIDTH),
            "0",
            "1",
        )
        link.send(0x2E, data, label = "Deschidere document nefiscal")
        try {
            textLines.forEach { raw ->
                val line = raw.sanitized().take(TEXT_LINE_MAX).ifBlank { " " }
                // Each text line gets a single attempt with a 15 s first-byte wait and is never
                // resent.
                link.send(0x37, line.toByteArray(TremolProtocol.CHARSET), label = "Rând de text", waits = TEXT_WAITS_MS)
            }
        } finally {
            // documentul se închide și când un rând a eșuat
            runCatching { link.send(0x2F, label = "Închidere document nefiscal") }
        }
        // Reached only if every line was sent; an exception from the loop still leaves execute
        // after the close attempt.
        FiscalResult.Success(null)
    }

    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult =
        execute(config) { link ->
            link.send(0x39, label = "Anulare bon fiscal")
            FiscalResult.Success(null)
        }

    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult =
        execute(config) { link ->
            link.send(0x2F, label = "Închidere document nefiscal")
            FiscalResult.Success(null)
        }

    /**
     * The name is cleaned, cut to the 20-character field and trimmed, so the comparison and the
     * payload use the same text.
     */
    override suspend fun programeazaOperator(nume: String, config: PosConfig): FiscalResult = execute(config) { link ->
        val name = nume.sanitized().take(OPERATOR_NAME_WIDTH).trim()
        // dacă operatorul are deja numele, nu îl mai programăm
        runCatching {
            val data = config.fiscalOperatorNumber.toString().toByteArray(TremolProtocol.CHARSET)
            // Any failure of this read is dropped by getOrNull, and programming then goes ahead
            // without the comparison.
            val answer = link.send(0x6A, data, "Citire operator ${config.fiscalOperatorNumber}")
            (answer as? TremolProtocol.Response.Message)?.data?.split(*charArrayOf())?.getOrNull(1)?.trim()
        }.getOrNull()?.let { current ->
            if (current.equals(name, ignoreCase = true)) {
                FiscalLog.add("   casa are deja numele „$name” pe operatorul ${config.fiscalOperatorNumber}")
                // A case-insensitive match returns Success without sending 0x4A.
                return@execute FiscalResult.Success(null)
            }
        }
        // Payload: operator number, the name padded to 20 characters, and the password padded to
        // 4; the log label uses the raw name.
        val payload = TremolProtocol.data(
            config.fiscalOperatorNumber.toString(),
            name.fixedWidth(OPERATOR_NAME_WIDTH),
            config.fiscalOperatorPassword.fixedWidth(PASSWORD_WIDTH),
        )
        link.send(0x4A, payload, "Programare operator $nume")
        FiscalResult.Success(null)
    }

    /**
     * X and Z reports share command 0x7C; only the single data field and the label differ.
     */
    override suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult =
        execute(config) { link ->
            link.send(
                0x7C,
                TremolProtocol.data(if (clearRegisters) "Z" else "X"),
                if (clearRegisters) "Raport Z" else "Raport X",
            )
            FiscalResult.Success(null)
        }

    /**
     * sumaMinor is in subunits; the same formatted amount goes into the log label and the payload,
     * and a withdrawal is the same string with a leading minus.
     */
    override suspend fun miscareNumerar(sumaMinor: Long, intrare: Boolean, config: PosConfig): FiscalResult = execute(config) { link ->
        val amount = amount(sumaMinor)
        val label = (if (intrare) "Introducere numerar " else "Scoatere numerar ") + amount
        val payload = TremolProtocol.data(
            config.fiscalOperatorNumber.toString(),
            config.fiscalOperatorPassword.fixedWidth(PASSWORD_WIDTH),
            "0",
            if (intrare) amount else "-$amount",
        )
        link.send(0x3B, payload, label)
        FiscalResult.Success(null)
    }

    /** Sumă din subunități (bani) în formatul cerut de aparat. */
    internal fun amount(minor: Long): String =
        String.format(Locale.US, "", minor / 100.0)

    // ----- formate -----

    internal fun quantity(value: Double): String {
        val s = String.format(Locale.US, "", value).trimEnd('0').trimEnd(*charArrayOf())
        return s
    }

    /**
     * Reuses quantity's text and appends a percent sign.
     */
    internal fun percent(value: Double): String = "${quantity(value)}%"

    /** Scoate delimitatorul ; și capetele de rând, care ar strica mesajul. */
    internal fun String.sanitized(): String =
        replace(';', ' ').replace('\n', ' ').replace('\r', ' ').trim()

    /** Taie sau completează cu spații până la lungimea fixă a câmpului. */
    internal fun String.fixedWidth(length: Int): String =
        take(length).padEnd(length, ' ')

    /** Numele produsului și unitatea de măsură, în câmpuri de lungime fixă. */
    internal fun namePluField(name: String, unit: String): String =
        name.sanitized().fixedWidth(NAME_TEXT_WIDTH) + UNIT_SEPARATOR + unit.sanitized().fixedWidth(UNIT_WIDTH) + "  "

    // ----- execuție -----

    private suspend fun execute(
        config: PosConfig,
        block: suspend (Link) -> FiscalResult,
    ): FiscalResult = withContext(io) {
        // The settings checks run under the lock and leave withContext directly with a Failure, so
        // no connection is touched for a disabled or unconfigured printer.
        mutex.withLock {
            if (!config.fiscalEnabled) {
                return@withContext fail(FiscalError.Kind.DISABLED, "Casa de marcat e dezactivată din Setări.")
            }
            if (!config.fiscalReady) {
                return@withContext fail(FiscalError.Kind.NOT_CONFIGURED, "Lipsesc datele de conexiune ale casei de marcat.")
            }

            val key = connectionKey(config)
            // A changed key, for example a different TCP port, closes the old transport (with the
            // settle delay) before a new one is opened.
            if (openKey != key) dropConnection()
            // Computed before any new connect, so only a transport kept from an earlier call
            // qualifies for the single retry below.
            val reused = connection?.isOpen == true

            try {
                // A kept transport that no longer reports isOpen is replaced by a fresh connect.
                val transport = connection?.takeIf { it.isOpen } ?: connect(config, key)
                val link = Link(transport)
                try {
                    block(link)
                } catch (e: IOException) {
                    dropConnection()
                    // o legătură păstrată pe care nu s-a confirmat nimic poate fi moartă;
                    // se reia cererea o singură dată pe o legătură nouă
                    if (reused && link.confirmed == 0) {
                        FiscalLog.add("legătura păstrată nu mai era vie; se reia pe una nouă")
                        // The retry runs the whole block again, but only when no reply was
                        // confirmed, so no command was accepted twice. If the retry throws, the
                        // outer catches handle it.
                        block(Link(connect(config, key)))
                    } else throw e
                }
            } catch (e: DeviceRefused) {
                // A refusal means the device did answer, so the connection is kept open.
                val message = e.message ?: "Aparatul a respins comanda."
                FiscalLog.add("REFUZAT: $message")
                fail(FiscalError.Kind.DEVICE, message, e)
            } catch (e: IOException) {
                // Dropping the connection makes the next call reconnect; the failure is reported
                // as CONNECTION.
                dropConnection()
                val message = e.message ?: "Nu s-a putut contacta aparatul."
                FiscalLog.add(message)
                fail(FiscalError.Kind.CONNECTION, message, e)
            } catch (e: Exception) {
                // Any other exception also drops the connection and is reported as UNKNOWN, named
                // by its class.
                dropConnection()
                val message = e.message ?: e.javaClass.simpleName
                FiscalLog.add("EROARE ${e.javaClass.simpleName}: $message")
                fail(FiscalError.Kind.UNKNOWN, message, e)
            }
        }
    }

    // Cheia după care se recunoaște o legătură deschisă care poate fi refolosită.
    private fun connectionKey(config: PosConfig): String = when (config.fiscalTransport) {
        // Keys are compared only for equality in execute; any transport, host, port, device or
        // baud change yields a different key.
        FiscalTransport.BLUETOOTH -> "${config.fiscalBtDeviceName}"
        FiscalTransport.TCP -> "TCP:${config.fiscalTcpHost}:${config.fiscalTcpPort}"
        FiscalTransport.USB -> "USB:${config.fiscalUsbDevice}:${config.fiscalUsbBaud}"
        FiscalTransport.ZFPLAB -> ""
    }

    /**
     * The new transport is stored in connection and openKey only after it opened; a failed open
     * leaves both fields as they were.
     */
    private suspend fun connect(config: PosConfig, key: String): TremolTransport {
        FiscalLog.add("${config.fiscalTransport.name}: " + when (config.fiscalTransport) {
            FiscalTransport.BLUETOOTH -> config.fiscalBtDeviceName
            FiscalTransport.TCP -> "${config.fiscalTcpHost}:${config.fiscalTcpPort}"
            FiscalTransport.USB -> config.fiscalUsbDevice.ifBlank { "automat" }
            FiscalTransport.ZFPLAB -> ""
        })
        val fresh = when (config.fiscalTransport) {
            FiscalTransport.BLUETOOTH ->
                BluetoothTransport(appContext, config.fiscalBtDeviceName)
            FiscalTransport.TCP ->
                TcpTransport(config.fiscalTcpHost, config.fiscalTcpPort, config.fiscalTcpPassword)
            FiscalTransport.USB ->
                UsbSerialTransport(appContext, config.fiscalUsbDevice, config.fiscalUsbBaud)
            // Thrown as IOException, so execute reports a wrong driver choice as a CONNECTION
            // failure.
            FiscalTransport.ZFPLAB ->
                throw IOException("Transportul ZFPLabServer nu vorbește protocolul serial. E o greșeală de alegere a driverului, nu o problemă de conectare.")
        }
        openOrGiveUp(fresh, config)
        FiscalLog.add("legătură deschisă")
        connection = fresh
        openKey = key
        return fresh
    }

    /**
     * Deschide transportul cu o limită de timp; dacă aparatul nu răspunde,
     * închide transportul și raportează o eroare de conectare.
     */
    private suspend fun openOrGiveUp(transport: TremolTransport, config: PosConfig) {
        coroutineScope {
            // open's own exception is captured as a Result, so a timeout (null) can be told apart
            // from a failed open, which getOrThrow rethrows below.
            val opening = async(io) { runCatching { transport.open() } }
            // The USB open may take up to 60 s; the other transports get 12 s.
            val timeout = (if (config.fiscalTransport == FiscalTransport.USB) OPEN_USB_TIMEOUT_MS else OPEN_TIMEOUT_MS)
            val finished = withTimeoutOrNull(timeout) { opening.await() }
            if (finished == null) {
                runCatching { transport.close() }
                val device = when (config.fiscalTransport) {
                    FiscalTransport.BLUETOOTH -> "Casa „${config.fiscalBtDeviceName}"
                    FiscalTransport.TCP -> "Casa de la ${config.fiscalTcpHost}"
                    FiscalTransport.USB -> "Casa de pe USB"
                    FiscalTransport.ZFPLAB -> ""
                }
                // The throw cancels the still-running async child, and coroutineScope does not
                // return until that child has completed.
                throw IOException(
                    device + " nu răspunde la conectare. Verifică dacă e pornită și dacă nu e legată la altă tabletă sau la calculator.",
                )
            }
            finished.getOrThrow()
        }
    }

    /** Închide legătura și, dacă era una, lasă aparatul să se liniștească. */
    private suspend fun dropConnection() {
        // The 400 ms settle delay runs only when a connection existed, and because callers hold
        // the mutex, the next command waits for it as well.
        val hadConnection = connection != null
        runCatching { connection?.close() }
        connection = null
        openKey = null
        if (hadConnection) {
            delay(RECONNECT_SETTLE_MS)
        }
    }

    /**
     * Not suspending and not locked: it closes and clears the connection without the settle delay.
     */
    override fun disconnect() {
        runCatching { connection?.close() }
        connection = null
        openKey = null
    }

    private fun fail(kind: FiscalError.Kind, message: String, cause: Throwable? = null) =
        FiscalResult.Failure(FiscalError(kind, message, cause))

    /** Trimite comenzi pe un transport și numără răspunsurile confirmate de aparat. */
    internal inner class Link(private val transport: TremolTransport) {
        // Counts Acknowledged-OK and Message replies on this Link; execute reads it to decide
        // whether a retry on a fresh connection is allowed.
        var confirmed: Int = 0
            private set

        suspend fun send(
            command: Int,
            data: ByteArray = ByteArray(0),
            label: String = "comanda 0x%02X".format(command),
            // o așteptare pentru fiecare încercare
            waits: IntArray = FIRST_BYTE_WAITS_MS,
        ): TremolProtocol.Response {
            // The counter is incremented once per send, not once per attempt, so resends reuse the
            // number; 127 wraps to 0, since 128 and 0x7F is 0.
            sequence = (sequence + 1) and 0x7F
            val packet = TremolProtocol.buildFrame(sequence, command, data)

            FiscalLog.add(label)
            // octeții rămași de la un răspuns anterior ar fi citiți ca răspuns la acest mesaj
            val stale = transport.drain()
            if (stale > 0) FiscalLog.add("   s-au aruncat $stale octeți rămași de dinainte")

            // One attempt per entry of waits: the default allows five attempts, with first-byte
            // waits of 800, 1500, 3000, 6000 and 12000 ms.
            for (attempt in waits.indices) {
                if (attempt > 0) FiscalLog.add("   reîncercare ${attempt + 1}")
                transport.write(packet)
                FiscalLog.addFrame("", packet)

                val response = try {
                    readResponse(label, waits[attempt])
                } catch (e: NoResponse) {
                    // se retrimite același mesaj, cu același număr de secvență
                    if (attempt == waits.size - 1) throw e
                    FiscalLog.add("   niciun răspuns; se retrimite același mesaj")
                    continue
                }

                // un răspuns cu alt număr de secvență aparține unui mesaj anterior
                val stale = when (response) {
                    is TremolProtocol.Response.Acknowledged -> response.sequence != sequence
                    is TremolProtocol.Response.Message -> response.sequence != sequence
                    else -> false
                }
                // Skipping a stale reply uses up an attempt and resends the packet; on the last
                // attempt the loop ends in the IOException below.
                if (stale) {
                    FiscalLog.add("   răspuns pentru alt mesaj; se ignoră")
                    continue
                }

                when (response) {
                    is TremolProtocol.Response.Acknowledged -> {
                        if (response.status.isOk) {
                            FiscalLog.add("   confirmat")
                            confirmed++
                            return response
                        }
                        // Not OK: the status description and hint are joined by a newline and
                        // appended directly after the label in the message.
                        throw DeviceRefused(
                            label,
                            listOfNotNull(response.status.describe(), response.status.hint())
                                .joinToString("\n"),
                        )
                    }
                    is TremolProtocol.Response.Message -> {
                        // Only the first 120 characters of the data are logged; the full reply is
                        // returned.
                        FiscalLog.add("   date: ${response.data.take(120)}")
                        confirmed++
                        return response
                    }
                    // Busy and Rejected wait and move on to the next attempt, which resends the
                    // same packet; if these answers persist, the loop ends at the final
                    // IOException.
                    TremolProtocol.Response.Busy -> delay(BUSY_DELAY_MS)
                    TremolProtocol.Response.Rejected -> delay(RETRY_DELAY_MS)
                    is TremolProtocol.Response.Malformed -> {
                        if (attempt == waits.size - 1) throw IOException("$label — răspuns neinteligibil: ${response.reason}")
                        delay(RETRY_DELAY_MS)
                    }
                }
            }
            throw IOException("$label — aparatul nu a confirmat după ${waits.size} încercări.")
        }

        // Citește un răspuns: un singur octet (NACK sau RETRY) sau un cadru încheiat cu 0x0A.
        @Throws(IOException::class, InterruptedException::class)
        private fun readResponse(command: String, firstByteWaitMs: Int): TremolProtocol.Response {
            // A negative value means no byte arrived within the wait; that becomes NoResponse,
            // which send may retry.
            val first = transport.readByte(firstByteWaitMs)
            if (first < 0) throw NoResponse(command)

            val firstByte = first.toByte()
            // A single-byte reply is recognised by the values that the log lines name, and no
            // further bytes are read.
            if (firstByte == 21.toByte()) {
                FiscalLog.add("  ← NACK (pachet respins de aparat)")
                return TremolProtocol.Response.Rejected
            }
            if (firstByte == 14.toByte()) {
                FiscalLog.add("  ← RETRY (aparatul e ocupat)")
                return TremolProtocol.Response.Busy
            }

            val frame = mutableListOf(firstByte)
            // Up to 4096 more bytes are read, stopping after byte 10. A missing byte within 3 s
            // throws a plain IOException, which send does not retry.
            for (seen in 0 until MAX_FRAME_BYTES) {
                val octet = transport.readByte(REST_OF_FRAME_WAIT_MS)
                if (octet < 0) throw IOException("Răspuns incomplet de la casa de marcat.")
                val byte = octet.toByte()
                frame += byte
                if (byte == 10.toByte()) break
            }
            val raw = frame.toByteArray()
            FiscalLog.addFrame("", raw)
            return TremolProtocol.parseResponse(raw)
        }
    }

    /**
     * Public, so callers outside can catch it; the message is the command label followed directly
     * by the status text.
     */
    class DeviceRefused(command: String, status: String) : Exception("$command$status")

    /** Aparatul nu a trimis niciun octet în timpul de așteptare. */
    private class NoResponse(command: String) : IOException("$command — casa de marcat nu a răspuns.")

    private companion object {
        // așteptări pentru primul octet al răspunsului, câte una pe încercare
        val FIRST_BYTE_WAITS_MS = intArrayOf(800, 1500, 3000, 6000, 12000)
        /**
         * Text lines: one attempt with a long wait.
         */
        val TEXT_WAITS_MS = intArrayOf(15000)
        /**
         * Probes give up after two short attempts.
         */
        val PROBE_WAITS_MS = intArrayOf(800, 1500)
        /**
         * One 600 ms attempt per busy poll.
         */
        val ASTEPTARE_PAS_MS = intArrayOf(600)

        /**
         * Pause after a Busy reply before the next attempt.
         */
        const val BUSY_DELAY_MS = 300L
        /**
         * Pause after a Rejected or Malformed reply before resending.
         */
        const val RETRY_DELAY_MS = 120L
        const val RECONNECT_SETTLE_MS = 400L
        const val ASTEPTARE_INCERCARI = 20
        /**
         * Open limits used by openOrGiveUp: the USB limit applies only to USB, this one to the
         * other transports.
         */
        const val OPEN_TIMEOUT_MS = 12_000L
        const val OPEN_USB_TIMEOUT_MS = 60_000L

        /**
         * Per-byte wait once the first byte of a frame has arrived.
         */
        const val REST_OF_FRAME_WAIT_MS = 3_000
        const val MAX_FRAME_BYTES = 4096

        // lungimi de câmpuri
        const val PASSWORD_WIDTH = 4
        const val OPERATOR_NAME_WIDTH = 20
        const val CUI_WIDTH = 15
        const val CUSTOMER_TEXT_WIDTH = 30
        const val NAME_TEXT_WIDTH = 30
        const val UNIT_WIDTH = 3
        /**
         * namePluField joins the 30-character name and the 3-character unit with this separator
         * and appends two spaces, for 36 characters in all.
         */
        const val UNIT_SEPARATOR = '`'
        const val DEFAULT_UNIT = ""
        // lungimea maximă a unui rând de text nefiscal
        const val TEXT_LINE_MAX = 64
    }
}
