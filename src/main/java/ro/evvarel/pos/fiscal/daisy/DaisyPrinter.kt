/*
 * Drives a fiscal cash register through a framed request–response protocol over Bluetooth, TCP or
 * USB serial, and implements the FiscalPrinter operations. Every public operation goes through
 * execute, which serializes callers with a mutex, opens or reuses one transport keyed by the
 * connection settings, and hands a Link to the operation's block. Link.send writes a frame
 * numbered by the shared seq counter, retries it on a per-command schedule and turns printer error
 * codes into Refuzat. Sale lines are sold by PLU number: pregatesteProdusul first ensures a
 * department for the VAT group and unit, then programs the product, and records both per register
 * serial in the file-backed Cache, which a Z report clears.
 */
package ro.evvarel.pos.fiscal.daisy

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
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
import ro.evvarel.pos.fiscal.UsbSerialTransport
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.fiscal.tremol.BluetoothTransport
import ro.evvarel.pos.fiscal.tremol.TcpTransport
import ro.evvarel.pos.fiscal.tremol.TremolTransport

/**
 * Casă de marcat Daisy: comenzi trimise în cadre numerotate, cu produsele
 * programate din mers ca PLU-uri și departamente, ținute minte în [Cache].
 */
class DaisyPrinter(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : FiscalPrinter {

    /**
     * Command codes go in the command field of each frame. The response must carry the same code,
     * or Link.send treats it as a reply to another message and tries again.
     */
    private companion object {
        private const val CMD_STATUS = 0x4A
        private const val CMD_DIAGNOSTIC = 0x5A
        private const val CMD_CIF_CLIENT = 0x39
        private const val CMD_DESCHIDERE_BON = 0x30
        private const val CMD_PLU = 0x6B
        private const val CMD_VANZARE_PLU = 0x3A
        private const val CMD_DEPARTAMENT = 0x83
        private const val CMD_COD_BARE = 0x54
        private const val CMD_PLATA = 0x35
        private const val CMD_INCHIDERE_BON = 0x38
        private const val CMD_ANULARE_BON = 0x82
        private const val CMD_RAPORT = 0x45
        private const val CMD_RAPORT_PLU = 0x6F
        private const val CMD_RAPORT_DEPARTAMENTE = 0xA5
        private const val CMD_DESCHIDERE_NEFISCAL = 0x26
        private const val CMD_TEXT_NEFISCAL = 0x2A
        private const val CMD_INCHIDERE_NEFISCAL = 0x27
        private const val CMD_NUMERAR = 0x46

        /** Așteptările dintre reîncercări, pentru comenzile obișnuite. */
        private val ASTEPTARI_MS = intArrayOf(800, 1_500, 3_000, 5_000)

        /** Pentru comenzile care scot hârtie și răspund abia la sfârșit. */
        private val ASTEPTARI_LUNGI_MS = intArrayOf(3_000, 6_000, 10_000)

        /** Pentru citirile scurte, unde nu are rost să se aștepte mult. */
        private val ASTEPTARI_RAPIDE_MS = intArrayOf(700, 1_500)

        /**
         * Maps unit names to the unit codes used in department numbers and data. Insertion order
         * matters: labels take the first name found for a code, so code 3 is shown as "gr", not
         * "g".
         */
        private val UNITATI = linkedMapOf(
            "buc" to 1, "kg" to 2, "gr" to 3, "g" to 3, "l" to 4,
            "ml" to 5, "m" to 6, "mp" to 7, "set" to 8, "bax" to 9,
        )

        private const val COD_NEGASIT = 0x32

        /** Câte numere PLU se încearcă pentru un produs înainte de a renunța. */
        private const val INCERCARI_PLU = 50

        /**
         * Limits for opening a transport: 60 s for USB and 12 s for the others. After a connection
         * is dropped, 400 ms pass before code continues toward a new one.
         */
        private const val OPEN_TIMEOUT_MS = 12_000L
        private const val OPEN_USB_TIMEOUT_MS = 60_000L
        private const val RECONNECT_SETTLE_MS = 400L

        /**
         * A receipt with more lines than this is refused before any command reaches the register.
         */
        private const val MAX_ARTICOLE = 60

        /** Cât se așteaptă fiecare octet din interiorul unui cadru. */
        private const val REST_CADRU_MS = 2_000

        /** Cât se mai așteaptă după fiecare SYN al casei. */
        private const val ASTEPTARE_DUPA_SYN_MS = 2_000L

        /** Peste atât, o casă care tot trimite SYN e socotită blocată. */
        private const val LIMITA_OCUPAT_MS = 90_000L

        /**
         * Upper bound for the decoded remainder of a response frame. A length outside 1..MAX_CADRU
         * aborts the read with an IOException.
         */
        private const val MAX_CADRU = 1024

        /**
         * QR barcode type and size, sent as the first and last fields of the barcode command
         * around the text.
         */
        private const val TIP_QR = 4
        private const val MARIME_QR = 6

        /**
         * PLU numbers above PLU_MAXIM are never tried. NUME_MAXIM is passed to DaisyProtocol.curat
         * together with each product name.
         */
        private const val PLU_MAXIM = 30_000
        private const val NUME_MAXIM = 30

        /** Grupele de TVA, în ordinea în care dau numerele departamentelor. */
        private val GRUPE = listOf("A", "B", "C", "D", " ")
    }

    /**
     * Only the application context is kept. It supplies the cache directory and is passed to the
     * Bluetooth and USB transports.
     */
    private val appContext = context.applicationContext
    /**
     * Held for the whole of each execute call, so operations run one after another and their
     * frames never interleave on the transport.
     */
    private val mutex = Mutex()
    /**
     * The open transport and the key it was opened with. Both are set by connect only after a
     * successful open, and both are cleared together by dropConnection and disconnect.
     */
    private var connection: TremolTransport? = null
    private var openKey: String? = null

    /** Numărul de mesaj, între 0x20 și 0x7f. */
    private var seq = 0x20

    /** Ce casă e acum la capătul firului — se citește o dată, din informațiile casei. */
    private var serieCasa: String? = null

    /**
     * Set true once a receipt is opened and cleared only after it is closed or cancelled. If a
     * step in between throws, the flag stays true. checkConnection also sets it from the printer's
     * status bytes.
     */
    override var lastHadOpenReceipt: Boolean = false
        private set

    override var lastHadOpenNonFiscal: Boolean = false
        private set

    /** PLU-urile și departamentele deja programate pe fiecare casă. */
    internal val cache = Cache(File(appContext.filesDir, "daisy-cache.json"))

    override suspend fun checkConnection(config: PosConfig): FiscalResult =
        execute(config) { link ->
            val serie = citesteSeria(link)
            FiscalLog.add("   serie: ${serie ?: "necunoscută"}")
            // Status is read on the short retry schedule. The same status bytes are described for
            // the log and decoded into the open-receipt and open non-fiscal flags.
            val status = link.send(CMD_STATUS, label = "Citire stare", rapid = true)
            val probleme = DaisyProtocol.descrieStarea(status.stare)
            if (probleme.isEmpty()) FiscalLog.add("   stare: nimic de semnalat")
            else probleme.forEach { FiscalLog.add("   stare: $it") }

            val stare = DaisyProtocol.stare(status.stare)
            lastHadOpenReceipt = stare.bonFiscalDeschis
            lastHadOpenNonFiscal = stare.bonNefiscalDeschis

            // The success message names the register only when a serial could be read.
            FiscalResult.Success(null, serie?.let { "Daisy $it" })
        }

    override suspend fun printReceipt(
        request: FiscalReceiptRequest,
        config: PosConfig,
    ): FiscalResult = execute(config) { link ->
        if (request.lines.size > MAX_ARTICOLE) {
            // Checked before anything is sent, so an oversized receipt leaves nothing open on the
            // register.
            throw Refuzat("Bonul are prea multe articole pentru casă (cel mult $MAX_ARTICOLE).")
        }
        // The serial is read first because cache entries for PLUs and departments are keyed by it.
        // Without a serial they fall under "?".
        citesteSeria(link)
        link.send(CMD_DESCHIDERE_BON, "1,0000,1", "Deschidere bon")
        lastHadOpenReceipt = true
        for (line in request.lines) {
            // Department and product programming happen inside the open receipt, between sale
            // commands. A refusal there throws Refuzat and leaves lastHadOpenReceipt true.
            val plu = pregatesteProdusul(link, line)
            link.send(CMD_VANZARE_PLU, vanzare(line, plu), "Vânzare „${line.name.take(20)}”")
        }
        // Each payment goes out with its own type and amount. With none, the whole total is paid
        // as P0; each line is rounded on its own, so 1999 minor times 1.5 gives 2998.5, which
        // rounds to 2999.
        for (plata in request.payments.ifEmpty { listOf(FiscalPayment(FiscalPaymentType.P0, totalBon(request))) }) {
            // Payment data is a tab followed by the payment code and the amount, with no separator
            // between them. P0 with 2999 minor sends a tab, "3" and "29.99".
            link.send(
                CMD_PLATA,
                "\t${codPlata(plata.type)}${suma(plata.amount.minor)}",
                "Plată ${suma(plata.amount.minor)}",
            )
        }
        link.send(CMD_INCHIDERE_BON, label = "Închidere bon", lung = true)
        // Cleared only after the close command is answered without error code or refusal.
        lastHadOpenReceipt = false
        FiscalResult.Success(null, serieCasa?.let { "Daisy $it" })
    }

    override suspend fun printNonFiscalText(
        textLines: List<String>,
        config: PosConfig,
    ): FiscalResult = execute(config) { link ->
        link.send(CMD_DESCHIDERE_NEFISCAL, label = "Deschidere bon nefiscal")
        // The flag marks the non-fiscal receipt as open until its closing command is confirmed.
        // Each text line is sent as a separate command.
        lastHadOpenNonFiscal = true
        for (rand in textLines) {
            link.send(CMD_TEXT_NEFISCAL, rand, "Text nefiscal")
        }
        // The closing data matches closeOpenNonFiscal exactly, so a receipt left open by a failure
        // here can be closed with that method.
        link.send(CMD_INCHIDERE_NEFISCAL, "1\t", "Închidere bon nefiscal", lung = true)
        lastHadOpenNonFiscal = false
        FiscalResult.Success(null)
    }

    /** Anulează bonul fiscal rămas deschis pe casă. */
    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult =
        execute(config) { link ->
            link.send(CMD_ANULARE_BON, label = "Anulare bon")
            // Reached only if the cancel command was confirmed. A refusal goes to execute as
            // Refuzat and leaves the flag unchanged.
            lastHadOpenReceipt = false
            FiscalResult.Success(null)
        }

    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult =
        execute(config) { link ->
            link.send(CMD_INCHIDERE_NEFISCAL, "1\t", "Închidere bon nefiscal", lung = true)
            lastHadOpenNonFiscal = false
            FiscalResult.Success(null)
        }

    /** Pe casele Daisy nu se programează nimic pentru operator. */
    override suspend fun programeazaOperator(nume: String, config: PosConfig): FiscalResult =
        FiscalResult.Success(null)


    override suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult =
        execute(config) { link ->
            citesteSeria(link)
            val eticheta = if (clearRegisters) "Raport Z" else "Raport X"
            // A Z report (clearing) sends "0" and an X report sends "2". Both use the long retry
            // schedule.
            link.send(CMD_RAPORT, if (clearRegisters) "0" else "2", eticheta, lung = true)
            // After a Z report this printer's cached PLUs and departments are forgotten, so they
            // are programmed again. When the serial is unknown, the shared "?" entry is forgotten.
            if (clearRegisters) cache.goleste(serieCasa ?: "?")
            FiscalResult.Success(null)
        }

    override suspend fun miscareNumerar(
        sumaMinor: Long,
        intrare: Boolean,
        config: PosConfig,
    ): FiscalResult = execute(config) { link ->
        val semn = if (intrare) "" else "-"
        // A deposit sends the plain amount and a withdrawal sends the same amount prefixed with
        // "-". For example, 2500 minor taken out becomes "-25.00".
        link.send(
            CMD_NUMERAR,
            semn + suma(sumaMinor),
            if (intrare) "Depunere numerar" else "Retragere numerar",
        )
        FiscalResult.Success(null)
    }

    /**
     * Numărul PLU al articolului pe casă: se asigură întâi departamentul (grupa
     * de TVA și unitatea), apoi se programează produsul, dacă nu e deja în cache.
     */
    internal suspend fun pregatesteProdusul(link: Link, line: FiscalLine): Plu {
        // Takes serieCasa as it stands instead of calling citesteSeria, so the caller must read
        // the serial first. Without a serial, entries are stored under "?".
        val serie = serieCasa ?: "?"
        val grupa = grupa(line.vatClass)
        val unitate = codUnitate(line.unit)
        val departament = asiguraDepartamentul(link, serie, grupa, unitate)
        val nume = DaisyProtocol.curat(line.name, NUME_MAXIM, true).ifEmpty { "Articol" }

        // The key combines the department and the upper-cased name. The same name in another VAT
        // group or unit therefore gets its own PLU, while names that differ only in case share
        // one. For example, department 12 and "Mere" give "12|MERE".
        val cheie = "${departament}|${nume.uppercase()}"
        cache.plu(serie, cheie)?.let { return Plu(it) }

        // Se încearcă numere succesive; un număr refuzat de casă se sare.
        var numar = cache.urmatorulPlu(serie)
        // Every refused number is stored through sariPlu before the next attempt, so later
        // products start past it. Starting at 30 000 with each number refused, the first attempt
        // fails, then 30 001 exceeds PLU_MAXIM and the memory-full error is thrown.
        repeat(INCERCARI_PLU) {
            if (numar > PLU_MAXIM) throw Refuzat(
                "Memoria de produse a casei e plină. Fă raportul Z din Setări → " +
                    "Casă de marcat → Comenzi; închiderea completă eliberează produsele.",
            )
            val date = "P$grupa$numar,0.00,$nume\n,$departament,1,999999.999"
            // Only Refuzat is caught here. An IOException from send leaves the loop and reaches
            // execute.
            try {
                link.send(CMD_PLU, date, "Programare produs $numar „${nume.take(20)}”")
                // salveazaPlu also moves the stored next number past this one.
                cache.salveazaPlu(serie, cheie, numar)
                return Plu(numar)
            } catch (e: Refuzat) {
                FiscalLog.add("   PLU $numar nu se poate folosi (${e.message}); încerc următorul")
                numar += 1
                cache.sariPlu(serie, numar)
            }
        }
        throw Refuzat(
            "Casa nu a acceptat programarea produsului „${nume.take(30)}”. Fă raportul Z " +
                "din Setări, apoi reia.",
        )
    }

    /**
     * Numărul departamentului vine din grupa de TVA și din unitate. Dacă
     * programarea e refuzată, se citește departamentul de pe casă și se acceptă
     * doar dacă are deja aceeași cotă și aceeași unitate.
     */
    private suspend fun asiguraDepartamentul(
        link: Link,
        serie: String,
        grupa: String,
        unitate: Int,
    ): Int {
        // Tens come from the group's position in GRUPE and units from the unit code. B with kg is
        // 1*10+2 = 12, and the blank group with buc is 41. A group not in GRUPE counts as position
        // 0.
        val numar = GRUPE.indexOf(grupa).coerceAtLeast(0) * 10 + unitate
        if (cache.areDepartament(serie, numar)) return numar

        val date = "P$numar,Dept$numar\n$grupa,0,9,$unitate"
        // The label looks up the first unit name for the code. codUnitate only returns codes
        // present in UNITATI, so first always finds one.
        val eticheta = "Programare departament $numar (TVA ${grupa.ifBlank { "fără" }}, " +
            "${UNITATI.entries.first { it.value == unitate }.key})"
        return try {
            link.send(CMD_DEPARTAMENT, date, eticheta)
            cache.salveazaDepartament(serie, numar)
            numar
        } catch (e: Refuzat) {
            // If this read fails, rand is empty and unitateCasa is null, so the mismatch branch
            // throws with the original refusal message.
            val status = runCatching { link.send(CMD_DEPARTAMENT, "R$numar", "Citire departament $numar", rapid = true) }
                .getOrNull()
            // Only the text after the first newline is parsed: its first comma field is compared
            // with the VAT group and its last with the unit code. The group is trimmed, so the
            // blank group matches an empty field.
            val rand = status?.date.orEmpty().substringAfter('\n', "")
            val cotaCasa = rand.substringBefore(',').trim()
            val unitateCasa = rand.split(',').lastOrNull()?.trim()?.toIntOrNull()
            if (cotaCasa != grupa.trim() || unitateCasa != unitate) {
                throw Refuzat(
                    "Departamentul $numar din casă are altă cotă sau unitate și nu " +
                        "se poate schimba azi. Fă raportul Z din Setări, apoi reia. (${e.message})",
                )
            }
            // A matching department is recorded, so later lines skip both the programming and the
            // read.
            cache.salveazaDepartament(serie, numar)
            numar
        }
    }

    internal fun vanzare(line: FiscalLine, plu: Plu): String = buildString {
        append('+').append(plu.numar).append('*').append(cantitate(line.quantity))
        // A discount whose magnitude is under 0.01 is left out. Larger ones are clamped to ±99.99
        // and formatted with two decimals.
        line.discountPercent?.takeIf { abs(it) >= 0.01 }?.let {
            append(',').append("%.2f".format(Locale.US, it.coerceIn(-99.99, 99.99)))
        }
        append('@').append(suma(line.unitPrice.minor))
    }


    private fun grupa(vat: VatClass): String = when (vat) {
        VatClass.A -> "A"
        VatClass.B -> "B"
        VatClass.C -> "C"
        VatClass.D -> "D"
        // E and OTHER share the blank group, last in GRUPE, so their departments are 40 plus the
        // unit code.
        VatClass.E, VatClass.OTHER -> " "
    }

    private fun codUnitate(unit: String?): Int {
        val u = unit?.trim()?.lowercase().orEmpty()
        // Matching ignores case and surrounding spaces, then a trailing dot: "Kg." becomes "kg."
        // and then "kg", which is 2. Null, blank or unknown units fall back to 1.
        return UNITATI[u] ?: UNITATI[u.removeSuffix(".")] ?: 1
    }

    /**
     * Gives the code placed right after the tab in the payment command. Every type not listed goes
     * out as "9".
     */
    internal fun codPlata(t: FiscalPaymentType): String = when (t) {
        FiscalPaymentType.P0 -> "3"
        FiscalPaymentType.P1 -> "1"
        FiscalPaymentType.P2 -> "7"
        FiscalPaymentType.P3 -> "4"
        FiscalPaymentType.P4 -> "5"
        FiscalPaymentType.P5 -> "6"
        FiscalPaymentType.P6 -> "8"
        else -> "9"
    }

    private fun totalBon(r: FiscalReceiptRequest): Money =
        Money(r.lines.sumOf { linie ->
            val valoare = (linie.unitPrice.minor * linie.quantity).roundToLong()
            val procent = linie.discountPercent?.takeIf { abs(it) >= 0.01 }
                ?.let { "%.2f".format(Locale.US, it.coerceIn(-99.99, 99.99)).toDouble() } ?: 0.0
            valoare + (valoare * procent / 100.0).roundToLong()
        })

    /** Casa care nu cunoaște comanda de cod de bare nu mai primește QR-uri. */
    @Volatile internal var qrNesuportat = false

    /**
     * Tipărește un cod QR pe bon; un refuz al casei nu oprește bonul, se notează
     * doar în jurnal.
     */
    internal suspend fun tiparesteQr(link: Link, text: String) {
        // Doar caractere ASCII tipăribile.
        val textQr = text.filter { it.code in 0x20..0x7f }.take(279)
        // Text shorter than three characters after filtering sends nothing. Longer text is cut to
        // 279 characters.
        if (textQr.length < 3) return

        FiscalLog.add("   QR: $textQr")
        // Only a refusal is absorbed. An IOException still propagates and fails the whole
        // operation.
        try {
            link.send(
                CMD_COD_BARE,
                "$TIP_QR,$textQr,$MARIME_QR",
                "Cod QR",
                lung = true,
            )
        } catch (e: Refuzat) {
            FiscalLog.add("   casa a refuzat codul QR (${e.message}); bonul continuă fără el")
            // comandaNecunoscuta comes from bit 1 of the first status byte in Link.send. Nothing
            // shown resets qrNesuportat once it is set.
            if (e.comandaNecunoscuta) {
                qrNesuportat = true
                FiscalLog.add("   casa nu cunoaște comanda de cod de bare; QR-ul nu se mai încearcă pe ea")
            }
        }
    }

    /** Cod aleator de 12 caractere, fără literele și cifrele ușor de confundat. */
    internal fun codAleator(): String {
        val alfabet = "abcdefghjkmnpqrstuvwxyz23456789"
        val rng = SecureRandom()
        // Each of the 12 characters is drawn independently from the 31-symbol alphabet.
        return (1..12).map { alfabet[rng.nextInt(alfabet.length)] }.joinToString("")
    }

    /**
     * Seria casei, ultimul câmp din informațiile de diagnostic; se citește o
     * singură dată pe legătură. Null dacă nu se poate afla.
     */
    internal suspend fun citesteSeria(link: Link): String? {
        // A cached serial skips the command. A null result is not cached, so the next call asks
        // again.
        serieCasa?.let { return it }
        // Any failure, whether a refusal or no answer, yields null instead of failing the
        // operation.
        val informatii = runCatching { link.send(CMD_DIAGNOSTIC, label = "Citire informații casă", rapid = true) }
            .getOrNull() ?: return null
        FiscalLog.add("   informații: ${informatii.date.replace('\n', ' ')}")
        val ultimul = informatii.date.split(',').lastOrNull()?.trim()
        // Only the last comma-separated field counts. If it is blank, serieCasa stays null.
        serieCasa = ultimul?.takeIf { it.isNotBlank() }
        return serieCasa
    }

    /**
     * The format always uses a dot as decimal separator: 1999 becomes "19.99" and -50 becomes
     * "-0.50".
     */
    internal fun suma(minor: Long): String =
        "%.2f".format(Locale.US, minor / 100.0)

    /** Cantitatea cu trei zecimale. */
    private fun cantitate(valoare: Double): String =
        "%.3f".format(Locale.US, valoare)

    /**
     * Rulează [block] pe o legătură deschisă, câte unul odată. Dacă o legătură
     * păstrată de data trecută cade înainte ca vreo comandă să fie confirmată,
     * se reia o singură dată pe una nouă.
     */
    private suspend fun execute(
        config: PosConfig,
        block: suspend (Link) -> FiscalResult,
    ): FiscalResult = withContext(io) {
        mutex.withLock {
            // The settings checks return a Failure before the connection is touched.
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
            // A change of transport, host, port, device or baud changes the key, and the old link
            // is closed before any use.
            if (openKey != key) dropConnection()
            // Records whether an already open transport is being reused. Only then is a single
            // retry allowed.
            val pastrata = connection?.isOpen == true
            try {
                val transport = connection?.takeIf { it.isOpen } ?: connect(config, key)
                val link = Link(transport)
                try {
                    block(link)
                } catch (e: IOException) {
                    dropConnection()
                    // A retry happens only on a reused transport with no confirmed reply on it, so
                    // a command the printer may have acted on is not repeated on the new link. An
                    // IOException from the retry goes to the outer handler.
                    if (!pastrata || link.confirmate > 0) throw e
                    FiscalLog.add("legătura păstrată nu mai era vie; se reia pe una nouă")
                    block(Link(connect(config, key)))
                }
            } catch (e: Refuzat) {
                // A refusal keeps the connection, because the printer answered. I/O errors and
                // other exceptions drop it, which also forgets the serial.
                FiscalLog.add("REFUZAT: ${e.message}")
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

    /**
     * The key decides whether the open transport can be reused. The ZFPLAB key is fixed, and
     * connect rejects that transport with an IOException.
     */
    private fun connectionKey(config: PosConfig): String = when (config.fiscalTransport) {
        FiscalTransport.BLUETOOTH -> "BT:${config.fiscalBtDeviceName}"
        FiscalTransport.TCP -> "TCP:${config.fiscalTcpHost}:${config.fiscalTcpPort}"
        FiscalTransport.USB -> "USB:${config.fiscalUsbDevice}:${config.fiscalUsbBaud}"
        FiscalTransport.ZFPLAB -> "ZFPLAB"
    }

    private suspend fun connect(config: PosConfig, key: String): TremolTransport {
        val tinta = when (config.fiscalTransport) {
            FiscalTransport.BLUETOOTH -> config.fiscalBtDeviceName
            FiscalTransport.TCP -> "${config.fiscalTcpHost}:${config.fiscalTcpPort}"
            FiscalTransport.USB -> config.fiscalUsbDevice.ifBlank { "automat" }
            FiscalTransport.ZFPLAB -> "—"
        }
        FiscalLog.add("── Daisy, legătură ${config.fiscalTransport.name}: $tinta")
        val transport: TremolTransport = when (config.fiscalTransport) {
            FiscalTransport.BLUETOOTH -> BluetoothTransport(appContext, config.fiscalBtDeviceName)
            FiscalTransport.TCP -> TcpTransport(config.fiscalTcpHost, config.fiscalTcpPort, "")
            FiscalTransport.USB -> UsbSerialTransport(appContext, config.fiscalUsbDevice, config.fiscalUsbBaud)
            FiscalTransport.ZFPLAB ->
                throw IOException("ZFPLabServer e doar pentru Tremol. Alege USB sau Bluetooth pentru Daisy.")
        }
        // The transport is stored only after openOrGiveUp returns, so a failed open leaves
        // connection null. serieCasa is reset because the new link may reach another register.
        val limita = if (config.fiscalTransport == FiscalTransport.USB) OPEN_USB_TIMEOUT_MS else OPEN_TIMEOUT_MS
        openOrGiveUp(transport, limita)
        FiscalLog.add("legătură deschisă")
        connection = transport
        openKey = key
        serieCasa = null
        return transport
    }

    private suspend fun dropConnection() {
        val aveaLegatura = connection != null
        // Close errors are ignored. The pause below applies only when a connection existed, so a
        // second drop in a row does not wait again.
        runCatching { connection?.close() }
        connection = null
        openKey = null
        serieCasa = null
        // Casa are nevoie de un răgaz înainte de o legătură nouă.
        if (aveaLegatura) delay(RECONNECT_SETTLE_MS)
    }

    override fun disconnect() {
        // Same reset as dropConnection but without the pause, because delay cannot be called from
        // this non-suspend function.
        runCatching { connection?.close() }
        connection = null
        openKey = null
        serieCasa = null
    }

    /** Deschide transportul, dar renunță și îl închide dacă durează peste [limitaMs]. */
    private suspend fun openOrGiveUp(transport: TremolTransport, limitaMs: Long) {
        coroutineScope {
            // open runs in its own coroutine so the timeout can fire. runCatching captures its
            // exception, and getOrThrow rethrows it after a timely finish. On timeout the
            // transport is closed and an IOException is thrown.
            val deschidere = async(io) { runCatching { transport.open() } }
            val gata = withTimeoutOrNull(limitaMs) { deschidere.await() }
            if (gata != null) {
                gata.getOrThrow()
                return@coroutineScope
            }
            runCatching { transport.close() }
            throw IOException(
                "Casa nu răspunde la conectare. Verifică dacă e pornită și dacă nu e legată " +
                    "la altă tabletă sau la calculator.",
            )
        }
    }

    private fun fail(kind: FiscalError.Kind, message: String, cause: Throwable? = null): FiscalResult.Failure =
        FiscalResult.Failure(FiscalError(kind, message, cause))


    /**
     * Each Link wraps one transport for one execute attempt. confirmate counts responses that
     * matched the sent seq and command, refusals included, and execute uses it to decide whether a
     * retry is allowed.
     */
    internal inner class Link(private val transport: TremolTransport) {

        /** Câte răspunsuri a confirmat casa pe legătura asta. */
        var confirmate = 0
            private set

        /**
         * Trimite o comandă și așteaptă răspunsul ei. `rapid` și `lung` aleg
         * șirul de așteptări dintre reîncercări.
         */
        suspend fun send(
            comanda: Int,
            date: String = "",
            label: String = "comanda $comanda",
            rapid: Boolean = false,
            lung: Boolean = false,
        ): DaisyProtocol.Raspuns {
            // Reîncercările trimit același cadru, cu același număr de mesaj.
            seq = if (seq >= 0x7f) 0x20 else seq + 1
            // The frame is built once before the loop, and every attempt writes these same bytes.
            val cadru = DaisyProtocol.cadru(seq, comanda, date)

            // rapid takes precedence over lung. The array length sets the number of attempts: four
            // normal, three long, two rapid.
            val asteptari = when {
                rapid -> ASTEPTARI_RAPIDE_MS
                lung -> ASTEPTARI_LUNGI_MS
                else -> ASTEPTARI_MS
            }
            FiscalLog.add("→ $label")
            // Leftover bytes are drained only once, before the first write, so a late reply to an
            // earlier attempt can still arrive and is skipped by the seq check.
            val aruncate = transport.drain()
            if (aruncate > 0) FiscalLog.add("   s-au aruncat $aruncate octeți rămași de dinainte")

            asteptari.forEachIndexed { incercare, asteptare ->
                if (incercare > 0) FiscalLog.add("   reîncercare ${incercare + 1} (același număr de mesaj)")
                transport.write(cadru)
                FiscalLog.addFrame("  →", cadru)

                val raspuns = citesteRaspuns(asteptare)
                // A reply for another seq or command, a NAK, a timeout and a damaged frame all
                // lead to the next attempt.
                if (raspuns == null || raspuns.seq != seq || raspuns.comanda != comanda) {
                    if (raspuns != null) {
                        FiscalLog.add("   răspuns pentru alt mesaj (seq ${raspuns.seq}, cmd ${raspuns.comanda}); se ignoră")
                    }
                    return@forEachIndexed
                }

                if (raspuns.date.isNotBlank()) {
                    FiscalLog.add("   date: ${raspuns.date.replace('\n', '|').take(160)}")
                }
                // Counted before the error checks, so a refused command still marks the link as
                // answered.
                confirmate++

                val cod = raspuns.codEroare
                if (cod != 0) {
                    throw Refuzat(
                        mesaj = "$label — ${DaisyProtocol.mesaj(cod)}",
                        cod = cod,
                    )
                }
                if (raspuns.refuzataFaraCod) {
                    val stare = DaisyProtocol.descrieStarea(raspuns.stare).joinToString(", ")
                    // A refusal without an error code carries a "command unknown" flag taken from
                    // bit 1 of the first status byte.
                    val comandaNecunoscuta = (raspuns.stare[0].toInt() and 2) != 0
                    throw Refuzat(
                        mesaj = "$label — casa a refuzat comanda ($stare).",
                        comandaNecunoscuta = comandaNecunoscuta,
                    )
                }
                return raspuns
            }
            // Reached when no attempt got a matching response. The IOException lets execute drop
            // the link and possibly retry.
            throw IOException("$label — casa nu a răspuns. Verifică dacă e pornită și legată la tabletă.")
        }

        /**
         * Așteaptă începutul unui răspuns. Fiecare SYN înseamnă că casa încă
         * lucrează și prelungește așteptarea, dar nu peste [LIMITA_OCUPAT_MS].
         */
        private fun citesteRaspuns(asteptareMs: Int): DaisyProtocol.Raspuns? {
            // Example: with an 800 ms wait, a SYN at 500 ms moves the deadline to 2500 ms. With
            // SYNs arriving every second, waiting can go on up to 90 s after the call.
            var limita = System.currentTimeMillis() + asteptareMs
            val rabdare = System.currentTimeMillis() + LIMITA_OCUPAT_MS
            var syn = 0

            while (System.currentTimeMillis() < rabdare) {
                val raman = (limita - System.currentTimeMillis()).toInt()
                if (raman <= 0) {
                    if (syn > 0) FiscalLog.add("   casa a trimis $syn × SYN, apoi a tăcut")
                    FiscalLog.add("   niciun răspuns în $asteptareMs ms")
                    return null
                }
                // readByte gets the time left, and a -1 result only makes the loop re-check the
                // deadline. Any byte not matched below is skipped.
                when (val octet = transport.readByte(raman)) {
                    -1 -> Unit
                    0x16 -> {
                        syn++
                        limita = min(System.currentTimeMillis() + ASTEPTARE_DUPA_SYN_MS, rabdare)
                    }
                    0x15 -> {
                        FiscalLog.add("  ← NAK (cadrul nostru a ajuns stricat)")
                        return null
                    }
                    0x01 -> {
                        if (syn > 0) FiscalLog.add("   casa a lucrat ($syn × SYN)")
                        // citesteCadru writes the start marker into its buffer itself, so the
                        // parsed frame starts with it.
                        return citesteCadru()
                    }
                    else -> Unit
                }
            }
            FiscalLog.add("   casa a stat ocupată peste ${LIMITA_OCUPAT_MS / 1000} s")
            return null
        }

        private fun citesteCadru(): DaisyProtocol.Raspuns? {
            val cadru = ByteArrayOutputStream()
            cadru.write(0x01)
            var lungime = -1
            while (true) {
                val b = transport.readByte(REST_CADRU_MS)
                // Each byte has REST_CADRU_MS to arrive. A longer gap aborts the whole operation
                // with an IOException instead of another attempt.
                if (b < 0) throw IOException("Răspuns incomplet de la casă.")
                cadru.write(b)

                if (lungime < 0) {
                    // The first byte after the start marker gives the remaining length and is kept
                    // in the buffer. If it decodes to 5, exactly five more bytes are read.
                    lungime = DaisyProtocol.restulCadrului(b)
                    // O lungime stricată nu trebuie să ne țină citind la nesfârșit.
                    if (lungime !in 1..MAX_CADRU) {
                        throw IOException("Lungime de răspuns imposibilă ($lungime).")
                    }
                    continue
                }
                lungime--
                if (lungime == 0) break
            }
            val bytes = cadru.toByteArray()
            FiscalLog.addFrame("  ←", bytes)
            return try {
                DaisyProtocol.citeste(bytes)
            } catch (e: DaisyProtocol.CadruStricat) {
                // An unparsable frame returns null, so send writes the same frame again.
                FiscalLog.add("   răspuns stricat: ${e.message}; se cere din nou")
                null
            }
        }
    }

    /** Numărul PLU al unui articol pe casă. */
    internal class Plu(val numar: Int)

    /**
     * Thrown when the register answered but rejected the command. cod holds its error code, or 0
     * when there was none, and comandaNecunoscuta applies only to the no-code case.
     */
    internal class Refuzat(
        mesaj: String,
        val cod: Int = 0,
        val comandaNecunoscuta: Boolean = false,
    ) : Exception(mesaj)

    /** Ce PLU-uri și departamente am programat pe fiecare casă, ținute pe disc. */
    internal class Cache(private val fisier: File) {

        /**
         * Loaded once when the cache is built, and a missing or unreadable file starts empty. Each
         * serial holds "plu" (key to number), "dept" (department number to true) and "urmator",
         * the next PLU to try.
         */
        private var json: JSONObject = runCatching { JSONObject(fisier.readText()) }.getOrDefault(JSONObject())

        private fun casa(serie: String): JSONObject {
            // Missing entries are created in memory only and reach the file with the next write.
            val c = json.optJSONObject(serie) ?: JSONObject().also { json.put(serie, it) }
            if (!c.has("plu")) c.put("plu", JSONObject())
            if (!c.has("dept")) c.put("dept", JSONObject())
            return c
        }

        /**
         * Each public method locks the Cache instance, so reads and writes from different threads
         * do not overlap.
         */
        @Synchronized
        fun plu(serie: String, cheie: String): Int? {
            // 0 = nu există; numerele încep de la 1.
            val numar = casa(serie).getJSONObject("plu").optInt(cheie, 0)
            return numar.takeIf { it > 0 }
        }

        @Synchronized
        fun urmatorulPlu(serie: String): Int =
            casa(serie).optInt("urmator", 1).coerceAtLeast(1)

        /** Un PLU refuzat de casă nu se mai încearcă. */
        @Synchronized
        fun sariPlu(serie: String, urmator: Int) {
            casa(serie).put("urmator", urmator)
            scrie()
        }

        @Synchronized
        fun salveazaPlu(serie: String, cheie: String, numar: Int) {
            val c = casa(serie)
            c.getJSONObject("plu").put(cheie, numar)
            // The next number only moves forward: with urmator 5, saving 7 sets 8, while saving 3
            // keeps 5.
            c.put("urmator", maxOf(c.optInt("urmator", 1), numar + 1))
            scrie()
        }

        @Synchronized
        fun areDepartament(serie: String, numar: Int): Boolean =
            casa(serie).getJSONObject("dept").optBoolean(numar.toString(), false)

        @Synchronized
        fun salveazaDepartament(serie: String, numar: Int) {
            casa(serie).getJSONObject("dept").put(numar.toString(), true)
            scrie()
        }

        /** Uită tot ce se știa despre casa dată. */
        @Synchronized
        fun goleste(serie: String) {
            // PLUs, departments and the next number go together, so numbering restarts at 1.
            json.remove(serie)
            scrie()
        }

        private fun scrie() {
            // The JSON is written to a sibling .tmp file and renamed over the original. Any
            // exception is swallowed, leaving only the in-memory state updated.
            runCatching {
                val tmp = File(fisier.parentFile, "${fisier.name}.tmp")
                tmp.writeText(json.toString())
                if (!tmp.renameTo(fisier)) {
                    // Dacă redenumirea nu poate suprascrie, se șterge întâi fișierul vechi.
                    fisier.delete()
                    tmp.renameTo(fisier)
                }
            }
        }
    }


}
