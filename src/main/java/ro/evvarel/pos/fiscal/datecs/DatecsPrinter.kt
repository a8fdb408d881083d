/*
 * Drives a fiscal cash register over the Datecs frame protocol for the FiscalPrinter interface.
 * Every public operation runs through execute, which holds a mutex on the IO dispatcher, checks
 * the settings, and then reuses or opens a transport chosen by a connection key. It then runs a
 * block against a Link, whose send builds a frame from the shared sequence number and format flag,
 * writes it, and retries on a schedule of waits. A negative error code from the register becomes
 * Refuzat and a DEVICE failure, while I/O errors drop the connection and may be replayed once.
 * connect must set formatVechi before any send, and grupa only sees disabled groups after
 * citesteCotele has filled coteCasa.
 */
package ro.evvarel.pos.fiscal.datecs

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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.fiscal.FiscalLine
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.FiscalOperator
import ro.evvarel.pos.fiscal.FiscalOperatorsResult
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
 * Casă de marcat Datecs sau Partner FP, pe protocolul Datecs, prin Bluetooth (clasic sau BLE),
 * rețea sau USB.
 */
class DatecsPrinter(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** `true` pentru aparatele Partner FP: alt nume în jurnal și detectarea formatului de cadru. */
    private val partener: Boolean = false,
) : FiscalPrinter {

    /**
     * Transport kept between calls; execute reuses it only while openKey equals the key of the
     * current settings and isOpen is true.
     */
    private var connection: TremolTransport? = null
    private var openKey: String? = null
    /**
     * These flags are set right after an open command succeeds and cleared only after the matching
     * close, so a failure in between leaves them true for the caller; checkConnection overwrites
     * both from the register's status bits.
     */
    override var lastHadOpenReceipt = false
        private set
    override var lastHadOpenNonFiscal = false
        private set

    private val appContext = context.applicationContext
    private val numeAparat = if (partener) "Partner FP" else "Datecs"
    /**
     * Serializes execute so that only one command sequence at a time touches the shared transport,
     * seq, formatVechi and coteCasa.
     */
    private val mutex = Mutex()

    /**
     * The single field is "1" when registers are cleared and "0" otherwise; the long waits are
     * used because the register prints the report.
     */
    override suspend fun printDailyReport(config: PosConfig, clearRegisters: Boolean): FiscalResult = execute(config) { link ->
        link.send(CMD_RAPORT, DatecsProtocol.date(if (clearRegisters) "1" else "0"), "Raport Z", lung = true)
        FiscalResult.Success(null)
    }

    /** Scrie numele dat în nomenclatorul casei, la operatorul 1. */
    override suspend fun programeazaOperator(nume: String, config: PosConfig): FiscalResult = execute(config) { link ->
        val asteptat = DatecsProtocol.curat(nume).trim().ifEmpty { "Operator" }.take(NUME_OPERATOR_MAXIM)
        FiscalLog.add("→ operatorul ales în POS: \"$asteptat\"")

        // Parameter index "0" is operator 1, matching readOperators, which reads index - 1 for
        // operator number index.
        link.send(CMD_PARAMETRI, DatecsProtocol.date("OperName", "0", asteptat), "Programare operator 1")
        // The read-back only goes to the log, but a refusal or I/O error while reading it still
        // makes the whole call fail after the write has been accepted.
        FiscalLog.add("   operatorul 1 e acum \"${link.citesteParametru("OperName", 0).orEmpty()}\"")
        FiscalResult.Success(null)
    }

    /**
     * The first field is "0" for cash in and "1" for cash out; the amount comes from minor units,
     * so 12345 is sent as "123.45".
     */
    override suspend fun miscareNumerar(sumaMinor: Long, intrare: Boolean, config: PosConfig): FiscalResult = execute(config) { link ->
        val suma = suma(sumaMinor)

        link.send(CMD_NUMERAR, DatecsProtocol.date(if (intrare) "0" else "1", suma), if (intrare) "Fond rulment" else "Extras numerar")
        FiscalResult.Success(null)
    }

    override suspend fun checkConnection(config: PosConfig): FiscalResult = execute(config) { link ->
        val model = link.send(CMD_DIAGNOSTIC, DatecsProtocol.date(""), "Citire model", rapid = true)
            .let { if ('\t' in it.date) it.campuri.drop(1) else it.date.split(',') }
        FiscalLog.add("   model: ${model.filter { !it.isBlank() }.joinToString(" · ")}")

        val status = link.send(CMD_STATUS, label = "Citire stare", rapid = true)
        val avertismente = DatecsProtocol.descrieStarea(status.stare)
        if (avertismente.isEmpty()) FiscalLog.add("   stare: nimic de semnalat")
        else avertismente.forEach { FiscalLog.add("   stare: $it") }
        // The open-receipt flags are taken from the status bytes here, which corrects any stale
        // value left by an earlier failed call.
        val stare = DatecsProtocol.stare(status.stare)
        lastHadOpenReceipt = stare.bonFiscalDeschis
        lastHadOpenNonFiscal = stare.bonNefiscalDeschis

        // O eroare la citirea cotelor nu strică verificarea legăturii.
        runCatching { link.citesteCotele(config) }
        FiscalResult.Success(null)
    }

    override suspend fun readOperators(config: PosConfig): FiscalOperatorsResult {
        val operatori = mutableListOf<FiscalOperator>()
        return when (val rezultat = execute(config) { link ->
            for (index in 1..OPERATORI) {
                // un refuz la citire lasă câmpul gol
                val nume = refuzatDevineNull { link.citesteParametru("OperName", index - 1) }
                val parola = refuzatDevineNull { link.citesteParametru("OperPasw", index - 1) }
                if (!nume.isNullOrBlank() || !parola.isNullOrBlank()) {
                    operatori += FiscalOperator(index, nume.orEmpty(), parola.orEmpty())
                }
            }
            FiscalResult.Success(null)
        }) {
            is FiscalResult.Success -> FiscalOperatorsResult.Success(operatori)
            is FiscalResult.Failure -> FiscalOperatorsResult.Failure(rezultat.error)
        }
    }

    override suspend fun printReceipt(request: FiscalReceiptRequest, config: PosConfig): FiscalResult = execute(config) { link ->
        // Comanda 48 cere și operatorul, și parola lui; parola operatorului 1 se citește din casă.
        val parola = link.citesteParametru("OperPasw", 0).orEmpty()

        link.send(
            comanda = CMD_DESCHIDERE_BON,
            // OpNum, OpPass, TillNmb
            date = DatecsProtocol.date("1", parola, "1"),
            label = "Deschidere bon (operator 1)",
        )
        // Set as soon as the open is confirmed, so any later failure reports an open receipt that
        // cancelOpenReceipt can clear.
        lastHadOpenReceipt = true

        // One sale command per line, in request order; a refusal on any line aborts the rest with
        // the receipt still open.
        request.lines.forEach { linie ->
            link.send(CMD_VANZARE, linieVanzare(linie, config), "Vânzare ${DatecsProtocol.curat(linie.name).take(24)}")
        }

        val qr = request.qrText
        if (!qr.isNullOrBlank()) link.tiparesteQr(qr)

        // The payment carries type "0" and an empty second field.
        link.send(
            comanda = CMD_PLATA,
            date = DatecsProtocol.date("0", ""),
            label = "Plată",
        )

        link.send(
            comanda = CMD_INCHIDERE_BON,
            label = "Închidere bon",
            lung = true,
        )
        lastHadOpenReceipt = false
        // Numărul bonului îl dă casa, care îl numerotează ea.
        val bon = link.send(CMD_STARE_BON, label = "Citire bon", rapid = true)
        val fiscal = bon.campuri.getOrNull(1)

        FiscalResult.Success(fiscal)
    }

    /**
     * The document is opened with "P"; each text line is cleaned and cut to 42 characters, and
     * since no label is given it is logged as "comanda 42".
     */
    override suspend fun printNonFiscalText(textLines: List<String>, config: PosConfig): FiscalResult = execute(config) { link ->
        link.send(CMD_DESCHIDERE_NEFISCAL, DatecsProtocol.date("P"), "Deschidere nefiscal")
        lastHadOpenNonFiscal = true
        textLines.forEach {
            link.send(CMD_TEXT_NEFISCAL, DatecsProtocol.date(DatecsProtocol.curat(it).take(TEXT_MAXIM)))
        }
        link.send(CMD_INCHIDERE_NEFISCAL, DatecsProtocol.date("", "0"), "Închidere nefiscal")
        lastHadOpenNonFiscal = false
        FiscalResult.Success(null)
    }

    /**
     * Clears the flag only after the register confirms the cancel.
     */
    override suspend fun cancelOpenReceipt(config: PosConfig): FiscalResult = execute(config) { link ->
        link.send(CMD_ANULARE_BON, label = "Anulare bon")
        lastHadOpenReceipt = false
        FiscalResult.Success(null)
    }

    /**
     * Unlike printNonFiscalText, which closes with the fields "" and "0", this close sends no
     * data.
     */
    override suspend fun closeOpenNonFiscal(config: PosConfig): FiscalResult = execute(config) { link ->
        // Închiderea poate dura, de aceea pauzele lungi.
        link.send(CMD_INCHIDERE_NEFISCAL, label = "Închidere document nefiscal", lung = true)
        lastHadOpenNonFiscal = false
        FiscalResult.Success(null)
    }

    /**
     * Câmpurile comenzii de vânzare: denumire, grupă, preț, cantitate, tip și valoare reducere/adaos,
     * departament, unitate de măsură.
     */
    private fun linieVanzare(linie: FiscalLine, config: PosConfig): String {
        // The line total is computed in minor units: a unit price of 1999 with quantity 1.5 gives
        // 2998.5, rounded to 2999.
        val total = (linie.unitPrice.minor * linie.quantity).roundToLong()
        // The percentage is turned into an absolute amount: 10% of 2999 is 299.9, rounded to 300
        // and sent as "3.00"; the sign is removed with abs and carried by the type instead.
        val discount = linie.discountPercent?.let { (total * abs(it) / 100.0).roundToLong() } ?: 0L
        // A discount of zero after rounding sends both fields empty; a negative percentage sends
        // type "4" and a positive one type "3", with the same value.
        val (tipDiscount, valoareDiscount) = when {
            discount == 0L -> "" to ""
            // The non-null assertion holds because a non-zero discount can only come from a
            // non-null percentage.
            linie.discountPercent!! < 0.0 -> "4" to suma(discount)
            else -> "3" to suma(discount)
        }

        // Numele articolului, urmat de nota lui doar dacă nu e goală
        val numeArticol = listOfNotNull(linie.name, linie.extraName?.takeIf { it.isNotBlank() })
            .joinToString(" ").let(DatecsProtocol::curat).trim()
            .ifEmpty { "Articol" }.take(DENUMIRE_MAXIM)
        // The unit defaults to "buc" when null or blank and is cut to 6 characters; unlike the
        // name, it is not passed through curat.
        val um = (linie.unit ?: UM_IMPLICITA).trim().ifEmpty { UM_IMPLICITA }.take(UM_MAXIM)
        // Field order: name, group, unit price, quantity, discount type, discount value,
        // department "0", unit.
        return DatecsProtocol.date(
            numeArticol,
            grupa(linie.vatClass, config),
            suma(linie.unitPrice.minor),
            cantitate(linie.quantity),
            tipDiscount,
            valoareDiscount,
            "0",
            um,
        )
    }

    /** A–E merg pe grupele 1–5 ale casei, OTHER pe grupa 6. */
    private fun grupa(vatClass: VatClass, config: PosConfig): String {
        // OTHER returns "6" at once, without looking at the rates read from the register.
        val pozitia = when (vatClass) {
            VatClass.A -> 1
            VatClass.B -> 2
            VatClass.C -> 3
            VatClass.D -> 4
            VatClass.E -> 5
            VatClass.OTHER -> return "6"
        }
        // Grupa dezactivată în casă, fără cotă în Setări, trece pe codul de scutire.
        val casa = coteCasa?.getOrNull(pozitia - 1)
        val dezactivata = casa == COTA_DEZACTIVATA
        if (dezactivata && config.vatRate(vatClass) == null) return COD_SCUTIT
        return pozitia.toString()
    }

    /**
     * Locale.US keeps the decimal point a dot; 5 becomes "0.05" and -150 becomes "-1.50".
     */
    private fun suma(minor: Long) = String.format(Locale.US, "%.2f", minor / 100.0)
    /**
     * Three decimals, so a quantity of 1.5 is sent as "1.500".
     */
    private fun cantitate(valoare: Double) = String.format(Locale.US, "%.3f", valoare)

    /** Un QR refuzat de casă nu oprește bonul. */
    private suspend fun Link.tiparesteQr(text: String) {
        FiscalLog.add("   QR: $text")
        // Only a refusal is absorbed here; an I/O error still propagates and aborts the receipt.
        val raspuns = refuzatDevineNull {
            send(CMD_COD_BARE, DatecsProtocol.date(TIP_QR, text, MARIME_QR), "Cod QR", lung = true)
        }
        if (raspuns == null) {
            FiscalLog.add("   casa a refuzat codul QR; bonul continuă fără el")
        }
    }

    /** Cod aleator de 12 caractere, fără literele și cifrele ușor de confundat. */
    private fun codAleator(): String {
        val random = SecureRandom()
        return (1..12).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")
    }

    private companion object {
        /** Literele grupelor de TVA, în ordinea cotelor citite din casă. */
        val LITERE = listOf("A", "B", "C", "D", "E", "F", "G")
        /**
         * Each entry is one write attempt, and its value is that attempt's base wait: the default
         * gives 4 attempts, the rapid list 2 and the long list 3, and SYN bytes can extend any of
         * them.
         */
        val ASTEPTARI_MS = intArrayOf(800, 1500, 3000, 5000)
        val ASTEPTARI_RAPIDE_MS = intArrayOf(700, 1500)
        val ASTEPTARI_LUNGI_MS = intArrayOf(3000, 6000, 10000)

        /**
         * Numeric command codes put into each frame; CMD_PARAMETRI serves both reads, with an
         * empty value field, and writes.
         */
        const val CMD_STATUS = 74
        const val CMD_DIAGNOSTIC = 90
        const val CMD_DESCHIDERE_BON = 48
        const val CMD_VANZARE = 49
        const val CMD_ANULARE_BON = 60
        const val CMD_PLATA = 53
        const val CMD_INCHIDERE_BON = 56
        const val CMD_STARE_BON = 76
        const val CMD_DESCHIDERE_NEFISCAL = 38
        const val CMD_TEXT_NEFISCAL = 42
        const val CMD_INCHIDERE_NEFISCAL = 39
        const val CMD_RAPORT = 69
        const val CMD_NUMERAR = 70
        const val CMD_COTE_TVA = 50
        const val CMD_PARAMETRI = 255
        /** Textul unui cod de eroare, cerut casei. */
        const val CMD_TEXT_EROARE = 100
        const val CMD_COD_BARE = 84

        const val TIP_QR = "4"
        const val MARIME_QR = "6"

        /**
         * Lengths applied with take() to names, text lines, units and operator names before they
         * are sent.
         */
        const val NUME_OPERATOR_MAXIM = 20
        const val TEXT_MAXIM = 42
        /** Lungimea maximă a denumirii unui articol. */
        const val DENUMIRE_MAXIM = 72
        const val UM_MAXIM = 6
        const val UM_IMPLICITA = "buc"
        /** Valoarea cu care casa raportează o grupă dezactivată. */
        const val COTA_DEZACTIVATA = "100.02"
        const val CUI_MAXIM = 18
        const val OPERATORI = 30
        /** Grupa trimisă pentru o grupă dezactivată în casă și fără cotă în Setări. */
        const val COD_SCUTIT = "7"
        /** Cât se așteaptă, cel mult, cât timp casa trimite SYN (e ocupată). */
        const val LIMITA_OCUPAT_MS = 90_000L
        /** După fiecare SYN, cât se mai așteaptă răspunsul. */
        const val ASTEPTARE_DUPA_SYN_MS = 2_000L
        /** Pauza după închiderea unei legături deschise. */
        const val RECONNECT_SETTLE_MS = 400L
        /** Așteptarea pentru fiecare octet din restul unui cadru. */
        const val REST_CADRU_MS = 2_000
        /** Limitele de deschidere a legăturii: implicit, BLE, USB. */
        const val OPEN_TIMEOUT_MS = 12_000L
        const val OPEN_BLE_TIMEOUT_MS = 45_000L
        const val OPEN_USB_TIMEOUT_MS = 60_000L

        /** Lungimea maximă acceptată pentru restul unui cadru de răspuns. */
        const val MAX_CADRU = 1024
    }

    /**
     * Legătura cu casa pentru o singură sesiune: trimite comenzi și numără răspunsurile confirmate.
     */
    private inner class Link(private val transport: TremolTransport) {

        /** Răspunsuri confirmate pe legătura aceasta. */
        var confirmate = 0
            private set

        /**
         * Trimite o comandă și așteaptă răspunsul, retrimițând același cadru după fiecare pauză din listă.
         *
         * @param rapid pauze scurte, pentru citiri
         * @param lung pauze lungi, pentru comenzile care tipăresc
         */
        suspend fun send(
            comanda: Int,
            date: String = "",
            label: String = "comanda $comanda",
            rapid: Boolean = false,
            lung: Boolean = false,
        ): DatecsProtocol.Raspuns {
            // seq advances once per send and wraps from 127 back to 0x20; retries inside one send
            // reuse the value, so the register can recognize the same message, and the counter
            // carries over between Links and connections.
            seq = if (seq >= 127) 0x20 else seq + 1
            // The frame layout is chosen from formatVechi at the moment of sending, which is why
            // detecteazaFormatul sets it before each probe.
            val cadru = if (formatVechi) DatecsProtocol.cadruVechi(seq, comanda, date)
                else DatecsProtocol.cadru(seq, comanda, date)
            val asteptari = when {
                rapid -> ASTEPTARI_RAPIDE_MS
                lung -> ASTEPTARI_LUNGI_MS
                else -> ASTEPTARI_MS
            }
            FiscalLog.add("→ $label")

            // Octeții rămași de la comenzile trecute se aruncă.
            val aruncate = transport.drain()
            if (aruncate > 0) FiscalLog.add("   s-au aruncat $aruncate octeți rămași de dinainte")

            for ((tentativa, asteptareMs) in asteptari.withIndex()) {
                if (tentativa > 0) FiscalLog.add("   reîncercare ${tentativa + 1} (același număr de mesaj)")
                transport.write(cadru)
                FiscalLog.addFrame("  →", cadru)

                val raspuns = citesteRaspuns(asteptareMs)
                if (raspuns != null) {
                    // A reply with another seq or command uses up this attempt; the loop moves on
                    // and rewrites the frame with the next wait.
                    if (raspuns.seq != seq || raspuns.comanda != comanda) {
                        FiscalLog.add("   răspuns pentru alt mesaj (seq ${raspuns.seq}, cmd ${raspuns.comanda}); se ignoră")
                        continue
                    }
                    FiscalLog.add("   date: " + raspuns.date.replace('\t', '|').take(160))
                    // Refused replies are counted too, because execute needs to know whether the
                    // register has answered anything on this Link before it replays a block.
                    confirmate++
                    // Un cod de eroare negativ înseamnă că aparatul a refuzat comanda.
                    if (raspuns.codEroare < 0) {
                        throw Refuzat("$label — ${explica(raspuns.codEroare)}")
                    }
                    return raspuns
                }
            }
            // Reached when every attempt timed out, got a NAK, got a corrupt frame or got a
            // mismatched reply; execute treats this as a connection failure.
            throw IOException("$label — casa nu a răspuns. Verifică dacă e în modul PC (pe casă: tasta 6 din meniul de moduri) și dacă e pornită.")
        }

        /**
         * Așteaptă începutul unui răspuns; fiecare SYN prelungește așteptarea, până la limita de ocupat.
         */
        @Throws(IOException::class, InterruptedException::class)
        private fun citesteRaspuns(asteptareMs: Int): DatecsProtocol.Raspuns? {
            // There are two deadlines: termen for this attempt and limitaOcupat, 90 s from the
            // start of the read. For example, with an 800 ms wait and a SYN at 500 ms, termen
            // moves to about 2500 ms; if nothing else arrives, null is returned then.
            var termen = System.currentTimeMillis() + asteptareMs
            val limitaOcupat = System.currentTimeMillis() + LIMITA_OCUPAT_MS
            var prinseSyn = 0
            while (System.currentTimeMillis() < limitaOcupat) {
                val ramas = (termen - System.currentTimeMillis()).toInt()
                if (ramas <= 0) {
                    if (prinseSyn > 0) FiscalLog.add("   casa a trimis $prinseSyn × SYN, apoi a tăcut")
                    FiscalLog.add("   niciun răspuns în $asteptareMs ms")
                    return null
                }
                // A negative value means no byte arrived in time, and the loop re-checks the
                // deadlines; bytes other than NAK, SYN and SOH are skipped without a log entry.
                val prima = transport.readByte(ramas)
                if (prima < 0) continue
                // NAK
                if (prima == 21) {
                    FiscalLog.add("  ← NAK (cadrul nostru a ajuns stricat)")
                    return null
                }
                // SYN: casa lucrează încă
                if (prima == 22) {
                    prinseSyn++
                    termen = minOf(
                        System.currentTimeMillis() + ASTEPTARE_DUPA_SYN_MS, limitaOcupat)
                    continue
                }
                // SOH: începe cadrul de răspuns
                if (prima.toByte() == 1.toByte()) {
                    if (prinseSyn > 0) FiscalLog.add("   casa a lucrat ($prinseSyn × SYN)")
                    // An IOException from citesteCadru, for a frame that stops mid-way, escapes
                    // send without further attempts.
                    return citesteCadru()
                }
            }
            FiscalLog.add("   casa a stat ocupată peste ${LIMITA_OCUPAT_MS / 1000} s")
            return null
        }

        /**
         * Citește restul cadrului după SOH: antetul cu lungimea (un octet la formatul vechi,
         * patru la cel nou), apoi restul.
         */
        @Throws(IOException::class, InterruptedException::class)
        private fun citesteCadru(): DatecsProtocol.Raspuns? {
            val buf = ByteArrayOutputStream()
            // SOH is put back into the buffer so the parser receives the whole frame.
            buf.write(1) // SOH
            // The old format carries its length in one byte and the new one in four; each byte
            // gets its own 2 s timeout.
            for (i in 0 until if (formatVechi) 1 else 4) {
                val b = transport.readByte(REST_CADRU_MS)
                if (b < 0) throw IOException("Răspuns incomplet de la casă.")
                buf.write(b)
            }
            // The old header byte is masked with 0xFF so that values above 127 are not read as
            // negative.
            val restul = if (formatVechi) DatecsProtocol.restulCadruluiVechi(buf.toByteArray()[1].toInt() and 0xFF)
                else DatecsProtocol.restulCadrului(DatecsProtocol.numar(buf.toByteArray(), 1))
            if (restul < 1 || restul > MAX_CADRU) {
                throw IOException("Lungime de răspuns imposibilă ($restul).")
            }
            repeat(restul) {
                val b = transport.readByte(REST_CADRU_MS)
                if (b < 0) throw IOException("Răspuns incomplet de la casă.")
                buf.write(b)
            }
            val cadru = buf.toByteArray()
            FiscalLog.addFrame("  ←", cadru)
            // Only a corrupt frame becomes null, so that send retries; other exceptions from the
            // parser propagate.
            return try {
                if (formatVechi) DatecsProtocol.citesteVechi(cadru) else DatecsProtocol.citeste(cadru)
            } catch (e: DatecsProtocol.CadruStricat) {
                FiscalLog.add("   răspuns stricat: ${e.message}; se cere din nou")
                null
            }
        }

        /**
         * Explicația unui cod de eroare: din tabelul cunoscut, altfel cerută casei.
         */
        suspend fun explica(cod: Int): String {
            // Known codes are described from DatecsProtocol's table; otherwise field 2 of a
            // CMD_TEXT_EROARE reply is used, and any exception or blank text falls back to a
            // generic message.
            val tabel = DatecsProtocol.mesajCunoscut(cod)
            if (tabel != null) return "$tabel (cod $cod)"
            val dinCasa = runCatching {
                send(CMD_TEXT_EROARE, DatecsProtocol.date(cod.toString()), "Text eroare $cod", rapid = true).camp(2)
            }.getOrNull()
            return if (!dinCasa.isNullOrBlank()) "$dinCasa (cod $cod)"
            else "casa a refuzat comanda (cod $cod)"
        }
    }

    /**
     * Keeps register refusals apart from IOException, so that execute reports them as DEVICE
     * failures and leaves the connection open.
     */
    private class Refuzat(mesaj: String) : Exception(mesaj)

    /**
     * Citește un parametru de la casă
     */
    private suspend fun Link.citesteParametru(nume: String, index: Int): String? =
        send(CMD_PARAMETRI, DatecsProtocol.date(nume, index.toString(), ""),
            label = "Citire $nume[$index]", rapid = true).camp(1)

    /**
     * Citește cotele de TVA din casă și le scrie în jurnal.
     */
    private suspend fun Link.citesteCotele(config: PosConfig) {
        /**
         * The seven rates come from fields 2 to 8 of the reply and are kept in coteCasa for grupa;
         * they stay there across reconnects, since dropConnection does not clear them.
         */
        val raspuns = send(CMD_COTE_TVA, label = "Citire cote TVA", rapid = true)
        val cote = (0 until 7).map { raspuns.camp(it + 2) }
        coteCasa = cote
        FiscalLog.add("   cote: " + LITERE.mapIndexed { i, litera -> "$litera=${descrieCota(cote[i])}" }.joinToString(" "))

        // Semnalează grupele A–E la care cota din casă nu se potrivește cu Setările.
        for ((position, vatClass) in listOf(VatClass.A, VatClass.B, VatClass.C, VatClass.D, VatClass.E).withIndex()) {
            // Values that do not parse as numbers are skipped without a warning.
            val inCasa = cote[position].toDoubleOrNull() ?: continue
            val inSetari = config.vatRate(vatClass)
            // Values of 100 and above are special codes, and they count as divergent only when the
            // register says exactly 100.0 and Settings has a rate. A normal rate counts as
            // divergent when Settings has none or differs by more than 0.001; for example, "19.00"
            // against 21 in Settings gives a warning.
            val divergent = if (inCasa >= 100.0) inSetari != null && inCasa == 100.0
                            else inSetari == null || abs(inCasa - inSetari) > 0.001
            // This bound leaves out 100.02 and higher, so disabled groups never raise a warning.
            if (divergent && inCasa < 100.02) {
                FiscalLog.add("   ATENȚIE: grupa ${vatClass.letter} e ${descrieCota(cote[position])} în casă și ${config.vatLabel(vatClass)} în Setări")
            }
        }
    }

    /**
     * Matches the exact string, so only values formatted exactly like these get a name; anything
     * else is shown as a percentage.
     */
    private fun descrieCota(valoare: String) = when (valoare) {
        "100.00" -> "scutit"
        "100.01" -> "neimpozabil"
        "100.02" -> "dezactivată"
        else -> "$valoare%"
    }

    /**
     * Only Refuzat turns into null; because the function is inline, the block may call suspend
     * functions such as send.
     */
    private inline fun <T> refuzatDevineNull(bloc: () -> T): T? =
        try { bloc() } catch (e: Refuzat) { null }

    /** Cotele citite din casă, pentru grupele A–G. */
    private var coteCasa: List<String>? = null

    /**
     * Formatul de cadru: vechi (lungimea pe un octet) sau nou (lungimea pe patru octeți).
     */
    private var formatVechi = false
    /** Numărul de mesaj, între 0x20 și 0x7F. */
    private var seq = 0x20

    /** Cheia legăturii; o cheie nouă cere o legătură nouă. */
    private fun connectionKey(config: PosConfig): String = when (config.fiscalTransport) {
        FiscalTransport.BLUETOOTH -> "BT:" + config.fiscalBtDeviceName
        FiscalTransport.TCP -> "TCP:" + config.fiscalTcpHost + ":" + config.fiscalTcpPort
        FiscalTransport.USB -> "USB:" + config.fiscalUsbDevice + ":" + config.fiscalUsbBaud
        FiscalTransport.ZFPLAB -> "ZFPLAB"
    }
    /**
     * Sets connection and openKey only after the transport is open and, where needed, the format
     * has been detected, so a failure leaves no half-open state stored.
     */
    private suspend fun connect(config: PosConfig, key: String): TremolTransport {
        FiscalLog.add("── $numeAparat, legătură ${config.fiscalTransport.name}: " + when (config.fiscalTransport) {
            FiscalTransport.BLUETOOTH -> config.fiscalBtDeviceName
            FiscalTransport.TCP -> "${config.fiscalTcpHost}:${config.fiscalTcpPort}"
            FiscalTransport.USB -> config.fiscalUsbDevice.ifBlank { "automat" }
            FiscalTransport.ZFPLAB -> "—"
        })
        // Pe Bluetooth, aparatele BLE au transportul lor.
        val ble = config.fiscalTransport == FiscalTransport.BLUETOOTH && DatecsBle.esteBle(config.fiscalBtDeviceName)
        val transport = when (config.fiscalTransport) {
            FiscalTransport.BLUETOOTH -> if (ble) DatecsBleTransport(appContext, config.fiscalBtDeviceName)
                else BluetoothTransport(appContext, config.fiscalBtDeviceName)
            FiscalTransport.TCP -> TcpTransport(config.fiscalTcpHost, config.fiscalTcpPort, "")
            FiscalTransport.USB -> UsbSerialTransport(appContext, config.fiscalUsbDevice, config.fiscalUsbBaud)
            FiscalTransport.ZFPLAB -> throw IOException("ZFPLabServer e doar pentru Tremol. Alege USB, Bluetooth sau rețea pentru Datecs.")
        }
        // USB gets 60 s, BLE 45 s and every other transport 12 s to open.
        val timeout = when {
            config.fiscalTransport == FiscalTransport.USB -> OPEN_USB_TIMEOUT_MS
            ble -> OPEN_BLE_TIMEOUT_MS
            else -> OPEN_TIMEOUT_MS
        }
        openOrGiveUp(transport, timeout)
        FiscalLog.add("legătură deschisă")
        // Classic Bluetooth, TCP and USB without partener always use the new format; only BLE or
        // partener devices are probed.
        formatVechi = false
        if (ble || partener) {
            // Pe BLE se încearcă întâi formatul vechi, altfel întâi cel nou.
            val ordine = buildList {
                if (ble) {
                    add(true)
                    add(false)
                } else {
                    add(false)
                    add(true)
                }
            }

            // A failed detection closes the transport and rethrows, so execute drops it and
            // reports the error.
            try {
                formatVechi = detecteazaFormatul(transport, ordine)
            } catch (e: Exception) {
                runCatching { transport.close() }
                throw e
            }
        }
        connection = transport
        openKey = key
        return transport
    }

    /**
     * Încearcă formatele de cadru în ordinea dată; primul la care casa răspunde, chiar și cu un refuz, rămâne.
     */
    @Throws(IOException::class)
    private suspend fun detecteazaFormatul(transport: TremolTransport, ordine: List<Boolean>): Boolean {
        // formatVechi is set before the Link is built because send reads it when it builds the
        // frame; any exception other than Refuzat or IOException stops the probing.
        for (vechi in ordine) {
            formatVechi = vechi
            val format = if (vechi) "vechi" else "nou"
            try {
                val link = Link(transport)
                link.send(CMD_STATUS, label = "Probă format $format de cadru", rapid = true)
                FiscalLog.add("   casa vorbește formatul $format")
                return vechi
            } catch (e: Refuzat) {
                // un refuz e tot un răspuns pe formatul încercat
                FiscalLog.add("   casa vorbește formatul $format")
                return vechi
            } catch (e: IOException) {
                FiscalLog.add("   formatul $format nu a primit răspuns")
            }
        }
        throw IOException("Casa nu răspunde nici pe formatul vechi, nici pe cel nou al protocolului Datecs.")
    }

    /**
     * The pause runs only when a connection existed, giving the device time between closing and
     * reopening.
     */
    private suspend fun dropConnection() {
        val deschis = connection != null
        runCatching { connection?.close() }
        connection = null
        openKey = null
        // pauză după închiderea unei legături deschise
        if (deschis) delay(RECONNECT_SETTLE_MS)
    }

    /**
     * Unlike dropConnection, this runs without the mutex and without the pause.
     */
    override fun disconnect() {
        runCatching { connection?.close() }
        connection = null
        openKey = null
    }

    /**
     * Opening runs on io with a time limit; if the limit passes, the transport is closed and an
     * IOException thrown, while a failed open is rethrown by getOrThrow.
     */
    private suspend fun openOrGiveUp(transport: TremolTransport, timeoutMs: Long) = coroutineScope {
        val deschidere = async(io) { runCatching { transport.open() } }
        val gata = withTimeoutOrNull(timeoutMs) { deschidere.await() }
        if (gata != null) gata.getOrThrow()
        else {
            runCatching { transport.close() }
            throw IOException("Casa nu răspunde la conectare. Verifică dacă e pornită și dacă nu e legată la altă tabletă sau la calculator.")
        }
    }

    private suspend fun execute(config: PosConfig, block: suspend (Link) -> FiscalResult): FiscalResult =
        withContext(io) {
        mutex.withLock {
            // Both checks run before any connection work, so a disabled or incomplete
            // configuration never touches the transport.
            if (!config.fiscalEnabled)
                return@withContext fail(FiscalError.Kind.DISABLED, "Casa de marcat e dezactivată din Setări.")
            if (!config.fiscalReady)
                return@withContext fail(
                    FiscalError.Kind.NOT_CONFIGURED,
                    config.motivFiscalInactiv ?: "Lipsesc datele de conexiune ale casei de marcat.",
                )

            val cheie = connectionKey(config)
            if (openKey != cheie) dropConnection()
            // Computed before connecting, so it is true only when an already-open transport is
            // being reused.
            val reutilizata = connection?.isOpen == true
            val transport = try {
                connection?.takeIf(TremolTransport::isOpen)
                    ?: connect(config, cheie)
            } catch (e: Refuzat) {
                return@withContext refuzatFailure(e)
            } catch (e: IOException) {
                dropConnection()
                return@withContext ioFailure(e)
            } catch (e: Exception) {
                dropConnection()
                return@withContext errorFailure(e)
            }
            val link = Link(transport)

            try {
                block(link)
            } catch (e: Refuzat) {
                refuzatFailure(e)
            } catch (e: IOException) {
                dropConnection()
                // O singură reluare, pe o legătură nouă, și numai pe o legătură păstrată
                // la care casa n-a confirmat încă nimic.
                if (!reutilizata || link.confirmate > 0) {
                    ioFailure(e)
                } else {
                    FiscalLog.add("legătura păstrată nu mai era vie; se reia pe una nouă")
                    try {
                        // The replay uses a new Link and a new transport, but seq continues from
                        // where it was.
                        block(Link(connect(config, cheie)))
                    } catch (e2: Refuzat) {
                        refuzatFailure(e2)
                    } catch (e2: IOException) {
                        dropConnection()
                        ioFailure(e2)
                    } catch (e2: Exception) {
                        dropConnection()
                        errorFailure(e2)
                    }
                }
            } catch (e: Exception) {
                dropConnection()
                errorFailure(e)
            }
        }
    }

    /**
     * Refusals become DEVICE failures with the label and the error text as message.
     */
    private fun refuzatFailure(e: Refuzat) = fail(FiscalError.Kind.DEVICE, e.message ?: "Casa a refuzat comanda.", e).also {
        FiscalLog.add("REFUZAT: ${e.message}")
    }

    /**
     * I/O errors become CONNECTION failures; the connection has already been dropped by the caller
     * where needed.
     */
    private fun ioFailure(e: IOException): FiscalResult.Failure {
        val mesaj = e.message ?: "Nu s-a putut contacta casa."
        FiscalLog.add("LEGĂTURĂ: $mesaj")
        return fail(FiscalError.Kind.CONNECTION, mesaj, e)
    }

    /**
     * Any other exception becomes UNKNOWN, using the class name when there is no message.
     */
    private fun errorFailure(e: Exception): FiscalResult.Failure {
        val mesaj = e.message ?: e.javaClass.simpleName
        FiscalLog.add("EROARE ${e.javaClass.simpleName}: $mesaj")
        return fail(FiscalError.Kind.UNKNOWN, mesaj, e)
    }

    private fun fail(kind: FiscalError.Kind, message: String, cause: Throwable? = null) =
        FiscalResult.Failure(FiscalError(kind, message, cause))
}
