/*
 * Drives a fiscal cash register by sending one-letter commands with JSON bodies and reading back a
 * JSON reply whose `err` field decides success. The device operations run through execute, which
 * serialises them with a mutex on the IO dispatcher, checks the configuration, reuses or reopens a
 * link keyed by transport and address, and turns exceptions into FiscalResult failures. Each
 * command goes through cere, which logs it, picks a wait time, parses the reply and throws Refuzat
 * when the register refuses. The link is either one HTTP POST per command or USB HID reports split
 * and reassembled here, with the framing itself left to PartnerEvoProtocol.
 */
package ro.evvarel.pos.fiscal.partner

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import kotlin.math.roundToLong
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLine
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalPayment
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.FiscalPrinter
import ro.evvarel.pos.fiscal.FiscalReceiptRequest
import ro.evvarel.pos.fiscal.FiscalResult
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.UsbAparate
import ro.evvarel.pos.fiscal.VatClass

/**
 * Casa de marcat **Partner EVO**: comenzi JSON trimise fie prin retea ([FiscalTransport.TCP] =
 * HTTP catre casa, port 8888 implicit), fie prin USB HID ([FiscalTransport.USB]).
 */
class PartnerEvoPrinter(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : FiscalPrinter {

    /**
     * The application context serves the identifier file and the USB link, so no shorter-lived
     * context is retained.
     */
    private val appContext = context.applicationContext
    /**
     * Held for the whole of each execute call, so the several commands of one receipt are never
     * interleaved with another operation on the same link.
     */
    private val mutex = Mutex()

    /**
     * Set when any reply carries error 87 and cleared after a paid receipt or an accepted void;
     * only cere and those two paths change it.
     */
    override var lastHadOpenReceipt: Boolean = false
        private set

    /**
     * Cleared by closeOpenNonFiscal without contacting the device.
     */
    override var lastHadOpenNonFiscal: Boolean = false
        private set

    /** Casa a refuzat codul QR: nu mai incercam pana la repornire. */
    @Volatile private var qrNesuportat = false

    /** Cheia `tip:adresa` a legaturii deschise. */
    private var cheie: String? = null
    /**
     * cheie and legatura change together in execute and disconnect; a differing key means the
     * settings now point elsewhere, so the old link is closed before a new one opens.
     */
    private var legatura: Legatura? = null

    /** Identificatorul aplicatiei, pastrat in `partner-uuid.txt`. */
    private val uuid: String by lazy {
        // Read once per instance; a missing, unreadable or shorter-than-32 stored value yields a
        // fresh random UUID, and a failed write is ignored, so that value then lasts only for this
        // instance.
        val f = File(appContext.filesDir, "partner-uuid.txt")
        f.runCatching { readText().trim() }.getOrNull()?.takeIf { it.length >= 32 }
            ?: UUID.randomUUID().toString().also { f.runCatching { writeText(it) } }
    }

    /**
     * Uses the short 8-second wait; the summary logs only fields the register filled, and the
     * success text prefers fisNum, falls back to ecrId, and stays bare if both are blank.
     */
    override suspend fun checkConnection(config: PosConfig): FiscalResult = execute(config) { leg ->
        val r = cere(leg, 'T', PartnerEvoProtocol.json("uuid" to uuid), "Citire stare", rapid = true)
        // Extrasul nu inventeaza campuri: afisam doar ce a raportat casa.
        listOf(
            "fisNum" to "seria fiscală",
            "fisCode" to "cod fiscal",
            "fisCIF" to "CIF",
            "ecrId" to "ID casă",
            "zClear" to "rapoarte Z",
            "fisMode" to "mod fiscal",
            "BoardType" to "placă",
            "datetime" to "ora casei",
        ).mapNotNull { (cheieC, eticheta) ->
            r.optString(cheieC).takeIf { it.isNotBlank() }?.let { "$eticheta: $it" }
        }.forEach { FiscalLog.add("   $it") }
        FiscalResult.Success(null, "Partner EVO ${r.optString("fisNum").ifBlank { r.optString("ecrId") }}")
    }

    override suspend fun printReceipt(request: FiscalReceiptRequest, config: PosConfig): FiscalResult =
        execute(config) { leg ->
            require(request.lines.isNotEmpty()) { "Bon fără linii" }
            // Checked before anything is sent, so this refusal needs no void: it sits outside the
            // try below and execute reports it as a DEVICE failure.
            if (request.lines.any { it.quantity < 0.0 }) {
                throw Refuzat("Casa Partner nu primește cantități negative pe bon. Fă stornarea separat.")
            }
            // Once commands have started, a failure may leave a receipt open on the register,
            // which the catch below deals with.
            try {
                // CIF-ul clientului, doar litere si cifre.
                request.customer?.vatNumber?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotBlank() }?.let {
                    // Sent before any sale line; e.g. "RO 123-45" is sent as "RO12345", and a
                    // value with nothing left after filtering is skipped.
                    cere(
                        leg, 'C',
                        PartnerEvoProtocol.json("CLIENT CIF" to it, "CLIENT LINE1" to "", "CLIENT LINE2" to "", "uuid" to uuid),
                        "CIF client",
                    )
                }
                // Each line sends a sale command and, when it carries a discount or surcharge, a
                // second command right after it.
                request.lines.forEach { vinde(leg, it) }
                // Skipped once the register has refused a QR in this instance; a refusal inside
                // tiparesteQr is absorbed, while a link error escapes to the catch below.
                if (config.fiscalQrPeBon && !qrNesuportat) tiparesteQr(leg, "https://chitante.example/bon/" + codAleator())

                // With no payments given, one P0 payment of the locally computed total is sent;
                // the shortfall check below then catches any gap between this total and the
                // register's own.
                val plati = request.payments.ifEmpty {
                    listOf(FiscalPayment(FiscalPaymentType.P0, Money(totalBon(request))))
                }
                // Only the reply to the last payment is kept: it carries the remaining amount and
                // the receipt number.
                var ultim: JSONObject? = null
                // Each payment is a separate command with the long wait, its amount formatted from
                // minor units by PartnerEvoProtocol.suma.
                plati.forEach { plata ->
                    ultim = cere(
                        leg, 'P',
                        PartnerEvoProtocol.json(
                            "mode" to codPlata(plata.type),
                            "amount" to PartnerEvoProtocol.suma(plata.amount.minor),
                            "uuid" to uuid,
                        ),
                        "Plată ${plata.type.label} ${PartnerEvoProtocol.suma(plata.amount.minor)}",
                        lung = true,
                    )
                }
                // Casa raporteaza in `short` cat a ramas de incasat.
                val ramas = ultim?.optString("short")?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
                // A remainder of 0.004 or less counts as fully paid; e.g. short "0,50" becomes 0.5
                // and throws, which the catch turns into a void.
                if (ramas > 0.004) {
                    throw Refuzat(
                        "Plățile nu acoperă totalul: mai sunt ${PartnerEvoProtocol.procent(ramas)} lei de încasat.",
                    )
                }
                // Keeps only digits and strips leading zeros: "0000123" gives "123", "0000" gives
                // "0", and a missing or digitless value gives null.
                val nrBon = ultim?.optString("Fiscal Receipt No").orEmpty()
                    .filter { it.isDigit() }.takeIf { it.isNotEmpty() }?.trimStart('0')?.ifEmpty { "0" }
                // Reaching here means the last payment was accepted, so no receipt is treated as
                // open.
                lastHadOpenReceipt = false
                FiscalResult.Success(nrBon)
            } catch (e: Exception) {
                // Un refuz lasa bonul deschis: il anulam; la eroare de legatura nu.
                if (e !is java.io.IOException) runCatching { anuleaza(leg) }
                throw e
            }
        }

    override suspend fun printNonFiscalText(textLines: List<String>, config: PosConfig): FiscalResult =
        execute(config) { leg ->
            // Latimea rolei vine din config.
            val latime = config.fiscalPrintColumns.coerceIn(16, 48)
            // One command per line; an empty line is sent as a single space so the message is
            // never empty.
            textLines.forEach { linie ->
                cere(
                    leg, 'F',
                    PartnerEvoProtocol.json("msg" to linie.take(latime).ifEmpty { " " }, "uuid" to uuid),
                    "Text",
                )
            }
            FiscalResult.Success(null)
        }

    /** Anuleaza bonul ramas deschis. */
    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult = execute(config) { leg ->
        anuleaza(leg)
        FiscalResult.Success(null)
    }

    /**
     * Only resets the local flag: no command reaches the device and no config check runs, so it
     * succeeds even with fiscal printing disabled.
     */
    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult {
        lastHadOpenNonFiscal = false
        return FiscalResult.Success(null)
    }

    /**
     * The amount is in minor units, formatted by PartnerEvoProtocol.suma; the direction is chosen
     * only by which key, RA or PO, the body carries.
     */
    override suspend fun miscareNumerar(sumaMinor: Long, intrare: Boolean, config: PosConfig): FiscalResult =
        execute(config) { leg ->
            // RA = introducere de numerar, PO = scoatere de numerar.
            cere(
                leg, 'A',
                if (intrare) PartnerEvoProtocol.json("RA" to PartnerEvoProtocol.suma(sumaMinor), "uuid" to uuid)
                else PartnerEvoProtocol.json("PO" to PartnerEvoProtocol.suma(sumaMinor), "uuid" to uuid),
                if (intrare) "Introducere numerar" else "Scoatere numerar",
            )
            FiscalResult.Success(null)
        }

    /**
     * Z (clearRegisters) and X differ only in the key, z mode or x mode; both use the long wait,
     * and a blank Z1Count leaves the success message null.
     */
    override suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult =
        execute(config) { leg ->
            val r = cere(
                leg, 'R',
                if (clearRegisters) PartnerEvoProtocol.json("z mode" to "Daily", "uuid" to uuid)
                else PartnerEvoProtocol.json("x mode" to "Daily", "uuid" to uuid),
                if (clearRegisters) "Raport Z" else "Raport X",
                lung = true,
            )
            // `Z1Count`: numarul raportului Z, daca l-a trimis casa.
            FiscalResult.Success(null, r.optString("Z1Count").takeIf { it.isNotBlank() }?.let { "Număr raport Z: $it" })
        }

    /**
     * Sends one sale command for the line and, when needed, a discount or surcharge command that
     * follows it.
     */
    private fun vinde(leg: Legatura, linie: FiscalLine) {
        // Numele are cel putin 4 caractere, completat cu '#'.
        val nume = linie.name.trim().take(NUME_MAXIM).padEnd(4, '#')
        // A null or blank unit becomes buc; any unit is cut to 7 characters in the body.
        val unit = linie.unit?.trim()?.ifBlank { null } ?: "buc"
        // Quantity and unit price go through the PartnerEvoProtocol formatters. The follow-up
        // command is sent only for a percent of magnitude 0.01 or more, capped at 99.99: -12.5
        // sends type 0 with 12.5, and 150 sends type 1 with 99.99.
        cere(
            leg, 'S',
            PartnerEvoProtocol.json(
                "transaction type" to 0,
                "item type" to 1,
                "index" to indexTva(linie.vatClass),
                "name" to nume,
                "unit" to unit.take(7),
                "qty" to PartnerEvoProtocol.cantitate(linie.quantity),
                "price" to PartnerEvoProtocol.suma(linie.unitPrice.minor),
                "uuid" to uuid,
            ),
            "Vânzare „${nume.take(20)}”",
        )
        // Discount/adaos pe linie: `type` 0 = discount, 1 = adaos.
        linie.discountPercent?.takeIf { kotlin.math.abs(it) >= 0.01 }?.let { pc ->
            cere(
                leg, 'D',
                PartnerEvoProtocol.json(
                    "type" to if (pc < 0) 0 else 1,
                    "value" to PartnerEvoProtocol.procent(kotlin.math.abs(pc).coerceAtMost(99.99)),
                    "uuid" to uuid,
                ),
                "${if (pc < 0) "Discount" else "Adaos"} ${PartnerEvoProtocol.procent(kotlin.math.abs(pc).coerceAtMost(99.99))}%",
            )
        }
    }

    /**
     * The flag is cleared only after the register accepts the void, since a refusal throws from
     * cere first.
     */
    private fun anuleaza(leg: Legatura) {
        cere(leg, 'V', PartnerEvoProtocol.json("uuid" to uuid), "Anulare bon")
        lastHadOpenReceipt = false
    }

    /**
     * Codul QR pe bon. Un **refuz** il consemnam ca definitiv si nu mai incercam; eroarea de
     * transport o propagam.
     */
    private fun tiparesteQr(leg: Legatura, date: String) {
        // Doar ASCII tiparibil, cel mult 279 de caractere.
        val curat = date.filter { it in ' '..'\u007f' }.take(279)
        // Characters outside space..DEL are dropped and the text cut to 279; it is logged before
        // sending, so the log shows the content even if the register refuses it.
        FiscalLog.add("   QR: $curat")
        // Only Refuzat is caught; IOException and other errors propagate to printReceipt, whose
        // catch decides whether to void.
        try {
            cere(
                leg, 'Q',
                PartnerEvoProtocol.json(
                    "type" to 6,
                    "print" to 1,
                    "text" to curat,
                    "tail" to 1,
                    "uuid" to uuid,
                ),
                "Cod QR",
            )
        } catch (refuz: Refuzat) {
            // Set once and never cleared, so later receipts skip the QR until a new instance is
            // created.
            qrNesuportat = true
            FiscalLog.add("   casa a refuzat codul QR (${refuz.message}); nu se mai încearcă până la repornire")
        }
    }

    /** Indexul TVA al casei: A..E -> 1..5, OTHER -> 6. */
    private fun indexTva(vat: VatClass): Int = when (vat) {
        VatClass.A -> 1
        VatClass.B -> 2
        VatClass.C -> 3
        VatClass.D -> 4
        VatClass.E -> 5
        VatClass.OTHER -> 6
    }

    /** Codul modului de plata pe casa Partner. */
    private fun codPlata(tip: FiscalPaymentType): Int = when (tip) {
        // Codes are the register's own; any FiscalPaymentType without a branch here maps to 9.
        FiscalPaymentType.P0 -> 3
        FiscalPaymentType.P1 -> 1
        FiscalPaymentType.P2 -> 7
        FiscalPaymentType.P3 -> 4
        FiscalPaymentType.P4 -> 5
        FiscalPaymentType.P5 -> 6
        FiscalPaymentType.P6 -> 8
        else -> 9
    }

    /** Totalul liniilor, pentru plata implicita cand bonul nu are plati. */
    private fun totalBon(r: FiscalReceiptRequest): Long = r.lines.sumOf { l ->
        val baza = (l.unitPrice.minor * l.quantity).roundToLong()
        // Discountul/adaosul pe linie, aplicat ca in vinde().
        val pc = l.discountPercent?.takeIf { kotlin.math.abs(it) >= 0.01 }?.coerceIn(-99.99, 99.99) ?: 0.0
        // Base and adjustment are rounded separately: price 1000 minor times qty 1.5 gives 1500,
        // +10% adds 150 for 1650, -10% subtracts 150 for 1350; the percent is clamped to ±99.99 as
        // in vinde.
        baza + (baza * pc / 100.0).roundToLong()
    }

    /** Cod aleator pentru URL-ul codului QR. */
    private fun codAleator(): String = SecureRandom().let { rnd ->
        (1..12).map { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }.joinToString("")
    }

    /**
     * Trimite o comanda si intoarce raspunsul JSON. `err` gol sau `0` = succes; altfel casa a
     * refuzat comanda.
     */
    private fun cere(
        leg: Legatura,
        cmd: Char,
        json: String,
        eticheta: String,
        rapid: Boolean = false,
        lung: Boolean = false,
    ): JSONObject {
        // Two log lines per command, the label and the raw letter plus JSON, then at most 300
        // characters of the reply.
        FiscalLog.add("→ $eticheta")
        FiscalLog.add("   $cmd $json")
        // lung wins over rapid when both are set; the wait is 90, 8 or 30 seconds.
        val brut = leg.trimite(cmd, json, when { lung -> ASTEPTARE_LUNGA_MS; rapid -> ASTEPTARE_RAPIDA_MS; else -> ASTEPTARE_MS })
        FiscalLog.add("   ← ${brut.take(300)}")
        // A blank reply parses as an empty object and so counts as success; non-JSON text becomes
        // an IOException, which execute treats as a link failure and closes the link.
        val raspuns = runCatching { JSONObject(brut.ifBlank { "{}" }) }.getOrNull()
            ?: throw IOException("$eticheta — răspuns neînțeles de la casă: ${brut.take(80)}")
        val err = raspuns.optString("err").trim()
        // Empty or "0" means accepted. A numeric code is turned into text by
        // PartnerEvoProtocol.mesaj, giving "label — message (cod N)"; a non-numeric err is shown
        // raw.
        if (err.isNotEmpty() && err != "0") {
            val cod = err.toIntOrNull()
            // 87: casa are un bon deschis.
            if (cod == 87) lastHadOpenReceipt = true
            throw Refuzat("$eticheta — ${cod?.let { "${PartnerEvoProtocol.mesaj(it)} (cod $it)" } ?: err}")
        }
        return raspuns
    }

    /**
     * Returns success without contacting the register or checking the config.
     */
    override suspend fun programeazaOperator(nume: String, config: PosConfig) = FiscalResult.Success(null)

    /**
     * Failures while closing are ignored; with legatura and cheie cleared, the next execute opens
     * a new link even for the same settings.
     */
    override fun disconnect() {
        runCatching { legatura?.inchide() }
        legatura = null
        cheie = null
    }

    /** O singura sesiune deodata, cu mutex: o comanda dupa alta, fara sa se bata in port. */
    private suspend fun execute(config: PosConfig, block: suspend (Legatura) -> FiscalResult): FiscalResult =
        withContext(io) {
            // The config checks run under the lock, and return@withContext leaves with a failure
            // without opening or touching the link.
            mutex.withLock {
                if (!config.fiscalEnabled) return@withContext fail(FiscalError.Kind.DISABLED, "Casa de marcat e dezactivată din Setări.")
                if (!config.fiscalReady) {
                    return@withContext fail(
                        FiscalError.Kind.NOT_CONFIGURED,
                        config.motivFiscalInactiv ?: "Lipsesc datele de conexiune ale casei de marcat.",
                    )
                }
                try {
                    // The key joins transport and address, e.g. HTTP:host:port or HID:VID:PID.
                    val ceruta = cheieLegatura(config)
                    if (cheie != ceruta) {
                        legatura?.inchide()
                        legatura = null
                    }
                    // A kept link is reused only while it reports itself open; for HTTP that is
                    // every time, for USB until inchide clears the connection.
                    val leg = (legatura?.takeIf { it.deschisa } ?: deschide(config)).also {
                        legatura = it
                        cheie = ceruta
                    }
                    // The block's result passes through unchanged; only exceptions are mapped
                    // below.
                    block(leg)
                } catch (e: Refuzat) {
                    // The register answered, so the link stays open; only the error is reported,
                    // as DEVICE.
                    FiscalLog.add("REFUZAT: ${e.message}")
                    fail(FiscalError.Kind.DEVICE, e.message ?: "Casa a refuzat comanda.", e)
                } catch (e: IOException) {
                    // Link errors drop the link so the next call reopens it; for USB this releases
                    // the claimed interface.
                    legatura?.inchide()
                    legatura = null
                    FiscalLog.add("LEGĂTURĂ: ${e.message}")
                    fail(FiscalError.Kind.CONNECTION, e.message ?: "Nu s-a putut contacta casa.", e)
                } catch (e: Exception) {
                    // Anything else, such as the require in printReceipt, is reported as UNKNOWN
                    // and also drops the link.
                    legatura?.inchide()
                    legatura = null
                    FiscalLog.add("EROARE ${e.javaClass.simpleName}: ${e.message}")
                    fail(FiscalError.Kind.UNKNOWN, e.message ?: e.javaClass.simpleName, e)
                }
            }
        }

    /**
     * Compared in execute to detect a settings change; transports other than TCP and USB yield
     * their enum name, and deschide then rejects them.
     */
    private fun cheieLegatura(config: PosConfig) = when (config.fiscalTransport) {
        FiscalTransport.TCP -> "HTTP:${config.fiscalTcpHost}:${config.fiscalTcpPort}"
        FiscalTransport.USB -> "HID:${config.fiscalUsbDevice}"
        else -> config.fiscalTransport.name
    }

    private fun deschide(config: PosConfig): Legatura {
        val l = when (config.fiscalTransport) {
            // The host is trimmed, and a port of zero or below falls back to 8888.
            FiscalTransport.TCP -> HttpLegatura(config.fiscalTcpHost.trim(), config.fiscalTcpPort.takeIf { it > 0 } ?: 8888)
            FiscalTransport.USB -> HidLegatura(appContext, config.fiscalUsbDevice)
            else -> throw IOException(
                "Casa Partner EVO se leagă prin rețea sau USB. Alege una din ele în Setări.",
            )
        }
        // Logged before opening, so a failed open still shows which transport was tried.
        FiscalLog.add("── Partner EVO, legătură ${config.fiscalTransport.name}")
        // If this throws, execute never stores the link, and its catch clears any stale one.
        l.deschide()
        return l
    }

    private fun fail(kind: FiscalError.Kind, message: String, cause: Throwable? = null) =
        FiscalResult.Failure(FiscalError(kind, message, cause))

    /** Casa a refuzat comanda (`err` nenul in raspuns). */
    private class Refuzat(mesaj: String) : Exception(mesaj)

    /**
     * Used by execute and cere: deschide may throw IOException, trimite returns the raw reply text
     * within the given wait, and both implementations tolerate repeated inchide.
     */
    private interface Legatura {
        val deschisa: Boolean
        fun deschide()
        fun trimite(cmd: Char, json: String, asteptareMs: Int): String
        fun inchide()
    }

    /** Casa e serverul; fiecare comanda = un POST, iar JSON-ul raspunsului intra in corp. */
    private class HttpLegatura(private val gazda: String, private val port: Int) : Legatura {

        /**
         * There is no persistent socket, so execute reuses this object until the key changes, an
         * error drops it or disconnect runs.
         */
        override val deschisa: Boolean get() = true

        /**
         * Only validates the host; no connection is made until the first command.
         */
        override fun deschide() {
            if (gazda.isBlank()) throw IOException("Lipsește adresa IP a casei Partner.")
        }

        override fun trimite(cmd: Char, json: String, asteptareMs: Int): String {
            // A new HttpURLConnection per command, released in finally; the path comes from
            // PartnerEvoProtocol.cale for the command letter.
            val conexiune = URL("http://$gazda:$port/${PartnerEvoProtocol.cale(cmd)}").openConnection() as HttpURLConnection
            try {
                conexiune.requestMethod = "POST"
                // Connecting is capped at 8 seconds whatever the wait; asteptareMs bounds only the
                // reading of the reply.
                conexiune.connectTimeout = 8_000
                conexiune.readTimeout = asteptareMs
                conexiune.doOutput = true
                conexiune.setRequestProperty("Content-Type", "text/html")
                // The body is written as UTF-8 and the stream closed before the status is read.
                conexiune.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val cod = conexiune.responseCode
                // Error statuses read errorStream, which can be null, and then the body is empty.
                val corp = (if (cod in 200..299) conexiune.inputStream else conexiune.errorStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
                val text = String(corp, Charsets.UTF_8)
                // Any status other than 200, other 2xx codes included, becomes an IOException
                // carrying up to 80 characters of the body.
                if (cod != 200) {
                    throw IOException(
                        "Casa Partner a răspuns HTTP $cod${if (text.isNotBlank()) ": ${text.take(80)}" else ""}.",
                    )
                }
                return text
            } catch (e: SocketTimeoutException) {
                // A timeout is reported as a link error whose text warns that the command may
                // already have been printed.
                throw IOException("Casa Partner nu a răspuns la timp. Verifică bonul pe hârtie înainte de a reîncerca.")
            } catch (e: ConnectException) {
                throw IOException("Nu m-am putut lega la casa Partner ($gazda:$port). E pornită și în aceeași rețea?")
            } finally {
                conexiune.disconnect()
            }
        }

        /**
         * Nothing to release, as each command's connection is closed inside trimite.
         */
        override fun inchide() = Unit
    }

    /**
     * Legatura USB HID cu casa Partner (`0483:5750`). Mesajul pleaca in rapoarte de
     * [lungimeRaport] octeti:
     *
     * ```
     * octetul 0  : 0xFF pe ultimul raport, altfel numarul de ordine al raportului
     * octetii 1-2: lungimea bucatii din acest raport, big-endian
     * octetii 3..: bucata din cadru
     * ```
     */
    private class HidLegatura(context: Context, private val idDorit: String) : Legatura {

        private val appContext = context.applicationContext
        private val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

        /**
         * Set only after the interface is claimed; it being non-null is what deschisa reports.
         */
        private var conexiune: UsbDeviceConnection? = null
        private var intrare: UsbEndpoint? = null
        /**
         * intrare is required, while iesire may stay null, in which case scrie falls back to
         * control transfers.
         */
        private var iesire: UsbEndpoint? = null

        private var interfata: android.hardware.usb.UsbInterface? = null

        /** Lungimea unui raport HID in ambele sensuri. */
        private var lungimeRaport = 64

        /** Numarul ultimului pachet trimis. */
        private var pachet = 0

        override val deschisa: Boolean get() = conexiune != null

        override fun deschide() {
            val dispozitiv = gaseste()
                ?: throw IOException("Casa Partner nu e legată prin USB (caut 0483:5750). Verifică cablul OTG.")

            // Logs the VID:PID found, in hex, plus the product name if any.
            FiscalLog.add("   USB HID: ${"%04X".format(dispozitiv.vendorId)}:${"%04X".format(dispozitiv.productId)} ${dispozitiv.productName.orEmpty()}")
            // Permission is requested only when missing, with UsbAparate waiting for the answer; a
            // denial or no answer ends the open.
            if (!manager.hasPermission(dispozitiv) &&
                !UsbAparate(appContext).cerePermisiuneaSiAsteapta(dispozitiv, 45L)
            ) {
                throw IOException("Android nu a dat acces la casa Partner pe USB. Răspunde cu „OK” la întrebare.")
            }

            // Prima interfata HID cu capat de citire; altfel prima interfata cu capat de citire.
            var aleasa: UsbInterface? = null
            // Interfaces without a non-control IN endpoint are skipped. With interface 0
            // vendor-specific and 1 HID, both with IN, 0 is taken first, then 1 replaces it and
            // ends the loop; with no HID interface the first usable one stays.
            for (i in 0 until dispozitiv.interfaceCount) {
                val candidat = dispozitiv.getInterface(i)
                val capete = (0 until candidat.endpointCount).map { candidat.getEndpoint(it) }
                val capatIntrare = capete
                    .firstOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type != UsbConstants.USB_ENDPOINT_XFER_CONTROL }
                    ?: continue
                // A non-HID candidate is taken only while nothing is chosen yet.
                if (candidat.interfaceClass != UsbConstants.USB_CLASS_HID && aleasa != null) continue
                intrare = capatIntrare
                // Both endpoints come from the chosen interface, so iesire can be null even when
                // another interface has an OUT endpoint.
                iesire = capete
                    .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type != UsbConstants.USB_ENDPOINT_XFER_CONTROL }
                aleasa = candidat
                if (candidat.interfaceClass == UsbConstants.USB_CLASS_HID) break
            }

            val ui = aleasa ?: throw IOException("Casa Partner nu are o interfață HID cu capăt de citire.")
            val lega = manager.openDevice(dispozitiv)
                ?: throw IOException("Nu s-a putut deschide casa Partner pe USB.")
            // claimInterface with force true asks Android to detach any kernel driver; on refusal
            // the device handle is closed before throwing.
            if (!lega.claimInterface(ui, true)) {
                lega.close()
                throw IOException("Interfața USB a casei Partner e folosită de altă aplicație.")
            }
            // Fields are set only after a successful claim, so a failed open leaves deschisa
            // false.
            conexiune = lega
            interfata = ui
            // Report size follows the OUT endpoint, or IN when there is none, clamped to 8..1024;
            // e.g. a 64-byte endpoint gives 64-byte reports with 61 payload bytes each.
            lungimeRaport = (iesire ?: intrare!!).maxPacketSize.coerceIn(8, 1024)
            FiscalLog.add(
                "   USB HID: rapoarte de $lungimeRaport octeți, scriere ${if (iesire != null) "pe capăt" else "prin SET_REPORT"}",
            )
        }

        /**
         * The configured id is compared as four-digit uppercase hex, ignoring case, e.g.
         * "1A2B:3C4D"; with no match, or none configured, the built-in VID and PID are tried.
         */
        private fun gaseste(): UsbDevice? {
            val lista = manager.deviceList.values
            // Dispozitivul ales in Setari (VID:PID) are prioritate.
            if (idDorit.isNotBlank()) {
                lista.find {
                    "%04X:%04X".format(it.vendorId, it.productId).equals(idDorit, ignoreCase = true)
                }?.let { return it }
            }
            // Altfel, perechea VID:PID cunoscuta a casei Partner.
            return lista.find { it.vendorId == VID && it.productId == PID }
        }

        /**
         * Send and receive share one packet number: it is advanced before each command, put into
         * the frame, and checked against the reply by despacheteaza.
         */
        override fun trimite(cmd: Char, json: String, asteptareMs: Int): String {
            val lega = conexiune ?: throw IOException("Legătura USB cu casa Partner nu e deschisă.")
            pachet = PartnerEvoProtocol.urmatorulPachet(pachet)

            val cadru = PartnerEvoProtocol.impacheteaza(pachet, cmd, json.toByteArray(Charsets.UTF_8))
            FiscalLog.add("   USB → ${cadru.size} octeți, pachet $pachet")
            scrie(lega, cadru)

            val raspuns = citeste(lega, asteptareMs)
            // A corrupted or missing reply becomes an IOException, so execute closes the USB link
            // and the next call reopens it.
            val corp = try {
                PartnerEvoProtocol.despacheteaza(raspuns, pachet, cmd)
            } catch (e: PartnerEvoProtocol.PachetStricat) {
                throw IOException("Răspuns stricat de la casa Partner (${e.message}). Verifică bonul pe hârtie.")
            }
            if (corp == null) throw IOException("Răspuns incomplet de la casa Partner.")
            return String(corp, Charsets.UTF_8)
        }

        /** Imparte cadrul in rapoarte de [lungimeRaport] octeti, cu antet de 3 octeti fiecare. */
        private fun scrie(c: UsbDeviceConnection, cadru: ByteArray) {
            // With 64-byte reports and a 150-byte frame, three reports carry 61, 61 and 28 bytes,
            // marked 0, 1 and 0xFF, with lengths 0x003D, 0x003D and 0x001C; unused tail bytes stay
            // zero.
            val dimensiuneBucata = lungimeRaport - 3
            var octetControl = 0
            var capat = 0
            while (capat < cadru.size) {
                val ramase = cadru.size - capat
                val dinBucata = kotlin.math.min(dimensiuneBucata, ramase)
                val capatatBucatii = capat + dinBucata
                val esteUltima = capatatBucatii >= cadru.size

                val raport = ByteArray(lungimeRaport)
                // The last report gets 0xFF even when it is also the first, so a one-report frame
                // carries 0xFF only.
                raport[0] = (if (esteUltima) 0xFF else octetControl).toByte()
                raport[1] = (dinBucata shr 8).toByte()
                raport[2] = (dinBucata and 0xFF).toByte()
                System.arraycopy(cadru, capat, raport, 3, dinBucata)

                // Each report is sent whole, padded to lungimeRaport, with a 5-second limit per
                // transfer.
                val trimis = if (iesire != null) {
                    c.bulkTransfer(iesire!!, raport, raport.size, 5_000)
                } else {
                    // Fara capat de iesire: raportul pleaca prin SET_REPORT pe capatul de control.
                    val interf = interfata!!
                    // 0x21 is a class request to an interface, host to device; wValue puts report
                    // type 2 (Output) in the high byte and report ID 0 in the low byte.
                    c.controlTransfer(
                        /* bmRequestType */ 0x21,
                        /* bRequest SET_REPORT */ 0x09,
                        /* wValue = Output rid 0 */ (2 shl 8) or 0,
                        interf.id,
                        raport,
                        raport.size,
                        5_000,
                    )
                }
                // A short or failed write, where the call returns a negative value, aborts the
                // frame; reports already sent are not undone.
                if (trimis != raport.size) {
                    throw IOException("Scrierea USB către casa Partner a eșuat ($trimis/${raport.size}). Verifică bonul pe hârtie.")
                }
                // The sequence byte wraps after 255 and is never used for the last report.
                octetControl = (octetControl + 1) and 0xFF
                capat = capatatBucatii
            }
        }

        /** Citeste rapoarte pana cand mesajul adunat contine octetul de final `0xC0`. */
        private fun citeste(c: UsbDeviceConnection, asteptareMs: Int): ByteArray {
            val cap = intrare ?: throw IOException("Lipsește capătul USB de citire.")
            // One byte larger than the bigger of the IN packet size and the report size, so a
            // report shifted by one byte, as antetRaport allows, still fits.
            val tampon = ByteArray(kotlin.math.max(cap.maxPacketSize, lungimeRaport) + 1)
            val acumulat = ByteArrayOutputStream()
            val limita = System.currentTimeMillis() + asteptareMs

            // Each read waits at most one second or the time left, whichever is smaller, so the
            // overall deadline holds; empty reads and reports without a credible header are
            // skipped.
            while (System.currentTimeMillis() < limita) {
                val primiti = c.bulkTransfer(
                    cap,
                    tampon,
                    tampon.size,
                    (limita - System.currentTimeMillis()).toInt().coerceIn(1, 1000),
                )
                if (primiti <= 0) continue

                val antet = antetRaport(tampon, primiti) ?: continue
                // Only the payload length given by the header is appended, dropping padding.
                acumulat.write(tampon, antet.first, antet.second)

                // Ends at the first 0xC0 byte anywhere in the collected data; the whole buffer,
                // including bytes after it, goes to despacheteaza.
                if (acumulat.toByteArray().any { it.toInt() and 0xFF == 0xC0 }) {
                    return acumulat.toByteArray()
                }
            }
            throw IOException("Casa Partner nu a răspuns pe USB. Verifică bonul pe hârtie înainte de a reîncerca.")
        }

        /**
         * Antetul raportului poate incepe la octetul 0 sau 1; intoarce inceputul datelor si
         * lungimea bucatii, daca lungimea e credibila.
         */
        private fun antetRaport(b: ByteArray, primiti: Int): Pair<Int, Int>? {
            // For 64 received bytes: at offset 0, bytes 1-2 must give a length from 1 to 61;
            // otherwise offset 1 is tried with bytes 2-3 and a limit of 60. A zero length, or one
            // beyond the received data, is rejected.
            for (deplasare in 0..1) {
                if (primiti < deplasare + 3) continue
                val dinBucata = ((b[deplasare + 1].toInt() and 0xFF) shl 8) or
                    (b[deplasare + 2].toInt() and 0xFF)
                if (dinBucata !in 1..(primiti - deplasare - 3)) continue
                return deplasare + 3 to dinBucata
            }
            return null
        }

        override fun inchide() {
            val lega = conexiune ?: return
            // The interface is released before closing, failures are ignored, and conexiune is
            // cleared regardless, so deschisa turns false and a second call returns at once.
            runCatching { interfata?.let { lega.releaseInterface(it) } }
            runCatching { lega.close() }
            conexiune = null
        }

        companion object {
            /**
             * The VID and PID searched for when the settings name no device, or none matches.
             */
            const val VID = 0x0483
            const val PID = 0x5750
        }
    }

    /**
     * Waits are in milliseconds and are passed to trimite, where they become the HTTP read timeout
     * or the USB read deadline.
     */
    private companion object {
        /** Asteptarea obisnuita pentru raspunsul casei. */
        const val ASTEPTARE_MS = 30_000

        /** Asteptarea scurta, pentru citirea starii. */
        const val ASTEPTARE_RAPIDA_MS = 8_000

        /** Asteptarea lunga, pentru rapoarte si plati. */
        const val ASTEPTARE_LUNGA_MS = 90_000

        /** Limita de la Partner pentru numele de articol. */
        const val NUME_MAXIM = 40
    }

}
