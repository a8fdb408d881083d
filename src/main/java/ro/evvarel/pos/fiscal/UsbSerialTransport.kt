/*
 * Provides a serial byte stream over USB for the Tremol protocol layer. open() finds the device,
 * asks for Android permission if needed, claims the first interface that has bulk endpoints in
 * both directions, then sets the line up either as an FTDI chip (vendor 0x0403) or as CDC ACM.
 * write() pushes bytes through bulk transfers. readByte() serves bytes from an internal buffer
 * that maiAdu() refills one transfer at a time, removing FTDI status bytes. All of this state is
 * filled by open() and emptied by close(), so open() must succeed before any read, write or drain.
 */
package ro.evvarel.pos.fiscal

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import ro.evvarel.pos.fiscal.tremol.TremolTransport

/**
 * Legătură serială peste USB, pentru aparate CDC ACM și pentru cipuri FTDI.
 *
 * La deschidere cere permisiunea Android pentru aparat, dacă nu o are deja.
 */
class UsbSerialTransport(
    context: Context,
    private val idDorit: String,
    private val baud: Int,
    private val bitiDate: Int = 8,
    private val paritate: Int = 0
) : TremolTransport {

    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Fields are assigned only after the interface is claimed, so isOpen stays false whenever
     * open() throws.
     */
    private var connection: UsbDeviceConnection? = null
    private var claimedInterface: UsbInterface? = null
    private var inputEndpoint: UsbEndpoint? = null
    private var outputEndpoint: UsbEndpoint? = null
    /**
     * Chosen once in open() from the vendor id; it selects both the setup requests and whether
     * reads strip status bytes.
     */
    private var ftdi = false

    /**
     * Octeți citiți de pe USB și încă necitiți de apelant.
     */
    private var buffer = ByteArray(0)
    /**
     * Index of the next unread byte; buffer.size - position is the unread count, and position ==
     * buffer.size means maiAdu() must fetch more.
     */
    private var position = 0

    override val isOpen: Boolean get() = connection != null

    @Throws(IOException::class, InterruptedException::class)
    override fun open() {
        val aparat = UsbAparate(appContext).gaseste(idDorit)
            ?: throw IOException(
                if (idDorit.isBlank()) "Niciun aparat USB legat la tabletă. Verifică cablul OTG."
                else "Aparatul USB $idDorit nu e legat la tabletă. Verifică cablul OTG."
            )

        FiscalLog.add(
            "USB: %04X:%04X %s, %d interfețe".format(
                aparat.vendorId, aparat.productId, aparat.productName.orEmpty(), aparat.interfaceCount
            )
        )

        if (!manager.hasPermission(aparat)) {
            FiscalLog.add("   se cere permisiunea Android pentru aparat")
            val primita = UsbAparate(appContext).cerePermisiuneaSiAsteapta(
                aparat,
                ASTEPTARE_PERMISIUNE_S
            )
            if (!primita) {
                throw IOException(
                    "Android nu a dat acces la aparatul USB. " +
                        "Răspunde cu „OK” la întrebarea sistemului (poate fi " +
                        "ascunsă sub aplicație) și încearcă din nou."
                )
            }
        }

        // The interface is chosen before the device is opened, so a device with no bulk pair fails
        // without opening a connection.
        val alegere = alegeInterfata(aparat)
        val conexiune = manager.openDevice(aparat)
            ?: throw IOException("Nu s-a putut deschide aparatul USB.")

        // With force set, Android detaches any kernel driver bound to the interface before
        // claiming it.
        val forced = true
        if (!conexiune.claimInterface(alegere.first, forced)) {
            // The fields are still unset at this point, so the connection is closed here or it
            // would stay open with no reference to it.
            conexiune.close()
            throw IOException("Interfața USB e folosită de altă aplicație.")
        }

        connection = conexiune
        claimedInterface = alegere.first
        inputEndpoint = alegere.second.first
        outputEndpoint = alegere.second.second
        ftdi = aparat.vendorId == FTDI_VID

        if (ftdi) pregatesteFtdi(conexiune) else pregatesteCdc(conexiune, aparat, alegere.first)
    }

    /**
     * Alege prima interfață care are atât un capăt bulk de citire, cât și
     * unul de scriere.
     */
    @Throws(IOException::class)
    private fun alegeInterfata(
        aparat: UsbDevice
    ): Pair<UsbInterface, Pair<UsbEndpoint, UsbEndpoint>> {
        // Interfaces are tried in index order and the first one with a bulk IN and a bulk OUT
        // endpoint wins. Within an interface only the first endpoint of each direction is kept,
        // and non-bulk endpoints such as interrupt ones are skipped.
        for (index in 0 until aparat.interfaceCount) {
            val interfata = aparat.getInterface(index)
            FiscalLog.add(
                "   interfața %d: clasa 0x%02X, %d capete".format(
                    index, interfata.interfaceClass, interfata.endpointCount
                )
            )

            var intrare: UsbEndpoint? = null
            var iesire: UsbEndpoint? = null
            for (i in 0 until interfata.endpointCount) {
                val endpoint = interfata.getEndpoint(i)
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                    if (intrare == null) intrare = endpoint
                } else {
                    if (iesire == null) iesire = endpoint
                }
            }
            if (intrare != null && iesire != null) {
                return interfata to (intrare to iesire)
            }
        }

        throw IOException(
            "Aparatul USB n-are o interfață serială recunoscută. " +
                "Vezi jurnalul pentru ce s-a găsit."
        )
    }

    /**
     * Pregătire CDC ACM: viteza, numărul de biți, paritatea, apoi DTR/RTS sus.
     * Cererile merg la interfața de comunicație (clasa 2), dacă există.
     */
    private fun pregatesteCdc(
        conexiune: UsbDeviceConnection,
        aparat: UsbDevice,
        interfata: UsbInterface
    ) {
        // Class requests go to the first class-2 interface if one exists, else to the data
        // interface; its claim result is ignored.
        val control = (0 until aparat.interfaceCount)
            .map { aparat.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            ?: interfata
        if (control != interfata) {
            runCatching { conexiune.claimInterface(control, true) }
        }

        // This is the 7-byte CDC line coding: the rate as 4 bytes little-endian, then stop bits,
        // parity and data bits. For example, 9600 baud is 0x2580, sent as 0x80, 0x25, 0x00, 0x00.
        val codare = byteArrayOf(
            (baud and 0xFF).toByte(),
            ((baud shr 8) and 0xFF).toByte(),
            ((baud shr 16) and 0xFF).toByte(),
            ((baud shr 24) and 0xFF).toByte(),
            0, // 1 bit de stop
            paritate.toByte(), // 0 = fără paritate
            bitiDate.toByte()
        )

        // A negative result is only logged, so open() still succeeds and the device keeps its own
        // rate.
        val setata = conexiune.controlTransfer(
            CERERE_CLASA_IESIRE,
            SET_LINE_CODING,
            0,
            control.id,
            codare,
            codare.size,
            2000
        )
        if (setata < 0) FiscalLog.add("   viteza n-a fost acceptată de aparat; continui cu a lui")

        // Bit 0 is DTR and bit 1 is RTS, giving 3.
        val dtrRts = 0x0001 or 0x0002
        val setateLinii = conexiune.controlTransfer(
            CERERE_CLASA_IESIRE,
            SET_CONTROL_LINE_STATE,
            dtrRts,
            control.id,
            null,
            0,
            2000
        )
        if (setateLinii < 0) FiscalLog.add("   DTR/RTS n-au fost acceptate; continui")
    }

    /**
     * Cip FTDI: reset, golirea bufferelor, viteza și formatul octeților.
     */
    private fun pregatesteFtdi(conexiune: UsbDeviceConnection) {
        // Every FTDI request is a host-to-device vendor request with index 0 and a 2000 ms
        // timeout.
        fun cerere(request: Int, value: Int) = conexiune.controlTransfer(
            CERERE_FTDI,
            request,
            value,
            0,
            null,
            0,
            2000
        )

        // Values 0, 1 and 2 reset the chip, purge its receive buffer and purge its transmit
        // buffer; their results are ignored.
        cerere(FTDI_RESET, 0)
        cerere(FTDI_RESET, 1)
        cerere(FTDI_RESET, 2)

        // The divisor is 3,000,000 / baud using the integer part only. For 9600 baud this gives
        // 312. Rates below 300 count as 300 (divisor 10000), and the result is clamped to
        // 1..0x3FFF.
        val divizor = (3_000_000 / baud.coerceAtLeast(300)).coerceIn(1, 0x3FFF)
        val setataViteza = cerere(FTDI_SET_BAUD, divizor)
        // The FTDI path always sends 8, so bitiDate and paritate only affect CDC devices.
        cerere(FTDI_SET_DATA, 8) // 8 data bits, 1 stop, fără paritate
        FiscalLog.add("   FTDI la $baud baud${if (setataViteza < 0) " (refuzat de cip)" else ""}")
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteArray) {
        val conexiune = connection ?: throw IOException("Legătura USB nu e deschisă.")
        val endpoint = outputEndpoint ?: throw IOException("Lipsește capătul de scriere USB.")
        var trimise = 0
        while (trimise < bytes.size) {
            // Each pass sends whatever remains, because bulkTransfer may accept fewer bytes. For
            // example, with 100 bytes and 64 accepted, the next pass sends the last 36. An empty
            // array makes no transfer at all.
            val bucata = bytes.copyOfRange(trimise, bytes.size)
            val puse = conexiune.bulkTransfer(endpoint, bucata, bucata.size, 3000)
            if (puse <= 0) throw IOException("Scrierea pe USB a eșuat. Cablul a fost scos?")
            trimise += puse
        }
    }

    /**
     * Dacă bufferul e gol, citește un singur transfer de pe USB.
     * Întoarce true dacă sunt octeți de citit.
     */
    @Throws(IOException::class)
    private fun maiAdu(timeoutMs: Int): Boolean {
        // No USB I/O happens while unread bytes remain.
        if (position < buffer.size) return true
        val conexiune = connection ?: throw IOException("Legătura USB nu e deschisă.")
        val endpoint = inputEndpoint ?: throw IOException("Lipsește capătul de citire USB.")
        // The read size is eight packets of at least 64 bytes, for example 512 bytes for a 64-byte
        // endpoint.
        val dimensiune = maxOf(endpoint.maxPacketSize, 64) * 8
        val tampon = ByteArray(dimensiune)
        val cititi = conexiune.bulkTransfer(
            endpoint,
            tampon,
            tampon.size,
            timeoutMs.coerceAtLeast(1)
        )
        if (cititi <= 0) return false

        buffer = if (ftdi) faraStareFtdi(tampon, cititi, endpoint.maxPacketSize)
        else tampon.copyOf(cititi)
        position = 0
        // An FTDI transfer that carries only status bytes leaves an empty buffer, which counts as
        // no data.
        return buffer.isNotEmpty()
    }

    /**
     * Fiecare pachet de la FTDI vine cu doi octeți de stare în față;
     * îi scoate și păstrează doar datele.
     */
    private fun faraStareFtdi(tampon: ByteArray, cititi: Int, dimensiunePachet: Int): ByteArray {
        // The data is split into packet-sized pieces and the first two bytes of each piece are
        // dropped. For example, with 64-byte packets and 130 bytes read, the pieces are 64, 64 and
        // 2, which keep 62 + 62 + 0 = 124 bytes.
        val pas = dimensiunePachet.coerceAtLeast(3)
        val out = ByteArrayOutputStream(cititi)
        var index = 0
        while (index < cititi) {
            val sfarsit = minOf(index + pas, cititi)
            val bucata = sfarsit - index
            if (bucata > FTDI_STARE_OCTETI) {
                out.write(tampon, index + FTDI_STARE_OCTETI, bucata - FTDI_STARE_OCTETI)
            }
            index = sfarsit
        }
        return out.toByteArray()
    }

    @Throws(IOException::class)
    override fun readByte(timeoutMs: Int): Int {
        // The method polls in slices of 1 to PAS_CITIRE_MS ms until a byte arrives or the deadline
        // passes. It returns 0..255, or -1 on timeout. A timeout of zero or less still makes one 1
        // ms attempt.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val ramas = (deadline - System.currentTimeMillis()).toInt().coerceIn(1, PAS_CITIRE_MS)
            if (!maiAdu(ramas)) {
                if (System.currentTimeMillis() >= deadline) return -1
                continue
            }
            return buffer[position++].toInt() and 0xFF
        }
    }

    @Throws(IOException::class)
    override fun drain(): Int {
        // Aruncă ce a rămas necitit în buffer.
        var lepadate = buffer.size - position
        buffer = ByteArray(0)
        position = 0
        // Apoi aruncă tot ce mai sosește, până când o citire de 30 ms nu aduce nimic.
        while (maiAdu(30)) {
            lepadate += buffer.size - position
            buffer = ByteArray(0)
            position = 0
        }
        return lepadate
    }

    /**
     * Exceptions from release and close are swallowed and every field is reset, so close() can be
     * called repeatedly or after a failed open().
     */
    override fun close() {
        val conexiune = connection
        val interfata = claimedInterface
        if (conexiune != null && interfata != null) {
            runCatching { conexiune.releaseInterface(interfata) }
        }
        runCatching { conexiune?.close() }
        connection = null
        claimedInterface = null
        inputEndpoint = null
        outputEndpoint = null
        buffer = ByteArray(0)
        position = 0
    }

    private companion object {
        // Cereri CDC ACM.
        const val CERERE_CLASA_IESIRE = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22

        /** Cât se așteaptă răspunsul la cererea de permisiune, în secunde. */
        const val ASTEPTARE_PERMISIUNE_S = 45L

        /**
         * 0x40 is a host-to-device vendor request addressed to the device.
         */
        const val CERERE_FTDI = 0x40
        const val FTDI_RESET = 0
        const val FTDI_SET_BAUD = 3
        const val FTDI_SET_DATA = 4
        const val FTDI_STARE_OCTETI = 2
        /**
         * Any device with this vendor id takes the FTDI path, whatever its interface class.
         */
        const val FTDI_VID = 0x0403

        /**
         * Caps each maiAdu() wait so readByte() checks its deadline at least this often.
         */
        const val PAS_CITIRE_MS = 100
    }
}
