/*
 * Sends a ready byte buffer to a printer over TCP, USB bulk transfer or a Bluetooth RFCOMM socket,
 * and builds the lists used to pick a printer. trimite moves to the IO dispatcher, rejects a blank
 * address, then hands off to one transport chosen by the printer's link type. Each transport wraps
 * its low-level failures in an IOException whose message names the printer or its address.
 * dispozitiveBluetooth lists bonded devices, and cautaInRetea probes the local private IPv4 ranges
 * for hosts accepting a connection on a port. Both Bluetooth functions first call
 * arePermisiuneBluetooth.
 */
package ro.evvarel.pos.tiparire

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import ro.evvarel.pos.fiscal.UsbAparate
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

/**
 * Livrează octeții ESC/POS către imprimantă, prin rețea (TCP), USB (bulk-out)
 * sau Bluetooth clasic (SPP).
 *
 * Oricare dintre probleme → excepție descriptivă cu numele imprimantei.
 */
object TransportImprimanta {

    /** SPP (Serial Port Profile). */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Connect timeout in milliseconds for the TCP path only.
     */
    private const val CONECTARE_MS = 4000
    /**
     * USB chunk size; for example, 10000 bytes go out as 4096, 4096 and 1808.
     */
    private const val BUCATA_USB = 4096

    /** Trimite `date` la `imp`. Suspendă pe Dispatchers.IO; aruncă [IOException] descriptivă. */
    suspend fun trimite(context: Context, imp: Imprimanta, date: ByteArray): Unit =
        withContext(Dispatchers.IO) {
            // isBlank also rejects an address made only of spaces, so no transport ever receives
            // an empty address.
            if (imp.adresa.isBlank()) throw IOException("Imprimanta „${imp.nume}” nu are adresa setată.")
            when (imp.legatura) {
                Legatura.RETEA -> retea(imp, date)
                Legatura.USB -> usb(context, imp, date)
                Legatura.BLUETOOTH -> bluetooth(context, imp, date)
            }
        }

    // ---------------------------------------------------------------- REȚEA

    private fun retea(imp: Imprimanta, date: ByteArray) {
        try {
            // use closes the socket even when connect or write throws, before the catch below
            // rewraps the error.
            Socket().use { s ->
                s.connect(InetSocketAddress(imp.adresa.trim(), imp.port), CONECTARE_MS)
                s.soTimeout = 10_000
                val os = s.getOutputStream()
                os.write(date)
                os.flush()
                // scurtă pauză înainte de închiderea conexiunii
                Thread.sleep(200)
            }
        } catch (e: IOException) {
            // The original exception is kept as the cause, and the message adds the address and
            // port that were tried.
            throw IOException(
                "Imprimanta „${imp.nume}” (${imp.adresa}:${imp.port}) nu răspunde. " +
                    "Verifică dacă e pornită și în aceeași rețea.", e,
            )
        }
    }

    // ----------------------------------------------------------------- USB

    private fun usb(context: Context, imp: Imprimanta, date: ByteArray) {
        // The application context is used so UsbAparate and the USB service do not hold the
        // caller's context.
        val appCtx = context.applicationContext
        val aparate = UsbAparate(appCtx)
        val usbManager = appCtx.getSystemService(Context.USB_SERVICE) as UsbManager
        // Lookup uses the stored address; null means no matching device is attached.
        val device = aparate.gaseste(imp.adresa)
            ?: throw IOException("Imprimanta USB „${imp.nume}” (${imp.adresa}) nu e legată la tabletă.")

        // When permission is missing, the call blocks until the user answers the system prompt,
        // with 45 passed as the wait limit.
        if (!usbManager.hasPermission(device)) {
            val acordat = aparate.cerePermisiuneaSiAsteapta(device, 45)
            if (!acordat) throw IOException(
                "Android nu a dat acces la imprimanta USB „${imp.nume}”. " +
                    "Răspunde cu „OK” la întrebarea sistemului.",
            )
        }

        // Interfața de imprimantă: clasa 7 (printer) sau, în orice caz, prima cu BULK OUT.
        val (iface, endpoint) = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            .firstNotNullOfOrNull { i ->
                val ep = (0 until i.endpointCount).map { i.getEndpoint(it) }
                    .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
                // sortedByDescending on a Boolean puts printer-class interfaces (true) first, and
                // the stable sort keeps the rest in order; the first interface that has a bulk OUT
                // endpoint wins.
                ep?.let { i to it }
            }
            ?: throw IOException("Aparatul USB ${imp.adresa} nu pare a fi o imprimantă.")

        // openDevice returns null when the device cannot be opened.
        val conn: UsbDeviceConnection = usbManager.openDevice(device)
            ?: throw IOException("Imprimanta USB nu s-a putut deschide.")
        try {
            // Passing true forces the claim, so a false result is reported as another holder of
            // the interface.
            if (!conn.claimInterface(iface, true))
                throw IOException("Imprimanta USB e folosită de altă aplicație.")
            // ofset counts bytes already accepted by the printer.
            var ofset = 0
            while (ofset < date.size) {
                val n = minOf(BUCATA_USB, date.size - ofset)
                // Each chunk is copied into its own array starting at index 0, and each transfer
                // has a 5000 ms timeout.
                val trimis = conn.bulkTransfer(endpoint, date.copyOfRange(ofset, ofset + n), n, 5000)
                // A negative result is the error return and zero means nothing was accepted; both
                // stop the send.
                if (trimis <= 0) throw IOException(
                    "Imprimanta USB „${imp.nume}” nu a primit datele (hârtie, capac?).",
                )
                // Advancing by the count actually sent lets a partial transfer resume from the
                // right byte.
                ofset += trimis
            }
            conn.releaseInterface(iface)
        } finally {
            // The connection is closed whether the loop finishes or throws.
            conn.close()
        }
    }

    // ------------------------------------------------------------ BLUETOOTH

    /**
     * Imprimantele BT se conectează cu un socket SPP. Întâi securizat
     * ([android.bluetooth.BluetoothDevice.createRfcommSocketToServiceRecord]), apoi varianta
     * insegură ([android.bluetooth.BluetoothDevice.createInsecureRfcommSocketToServiceRecord]).
     * Datele se scriu, apoi se așteaptă proporțional cu mărimea lor înainte de închidere.
     */
    private fun bluetooth(context: Context, imp: Imprimanta, date: ByteArray) {
        // Checked before any Bluetooth call so that a missing permission gets its own message.
        if (!arePermisiuneBluetooth(context)) throw IOException(
            "Lipsește permisiunea Bluetooth. Deschide Setări → Imprimante și apasă pe lista Bluetooth.",
        )
        // The safe cast and the null adapter both lead to the same "no Bluetooth" error.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?: throw IOException("Tableta nu are Bluetooth.")
        if (!adapter.isEnabled) throw IOException("Bluetooth-ul tabletei e oprit.")

        try {
            // getRemoteDevice accepts only the uppercase colon-separated form; a malformed address
            // throws IllegalArgumentException, which is caught below.
            val adr = imp.adresa.trim().uppercase()
            val device = adapter.getRemoteDevice(adr)
            // Failures of cancelDiscovery are ignored so that they never block the connection
            // attempt.
            runCatching { adapter.cancelDiscovery() } // oprește descoperirea înainte de conectare

            // A failed secure socket is closed before the insecure attempt; if the insecure
            // attempt also fails, its IOException reaches the outer catch.
            val socket = try {
                device.createRfcommSocketToServiceRecord(SPP).also { s ->
                    try { s.connect() } catch (e: IOException) { runCatching { s.close() }; throw e }
                }
            } catch (e: IOException) {
                device.createInsecureRfcommSocketToServiceRecord(SPP).also { s ->
                    try { s.connect() } catch (e2: IOException) { runCatching { s.close() }; throw e2 }
                }
            }
            socket.use { s ->
                s.outputStream.write(date)
                // The wait below is 300 ms plus 1 ms per 15 bytes, using integer division; 3000
                // bytes give 500 ms, and 100000 bytes give 6966 ms, which the cap cuts to 6000.
                s.outputStream.flush()
                // pauză înainte de închidere, cel mult 6 secunde
                Thread.sleep((300L + date.size / 15L).coerceAtMost(6000))
            }
        } catch (e: SecurityException) {
            // SecurityException can come from the device and socket calls inside the try.
            throw IOException("Lipsește permisiunea Bluetooth.", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("Adresa Bluetooth „${imp.adresa}” nu e validă.", e)
        } catch (e: IOException) {
            // This covers errors from both connection attempts and from the write.
            throw IOException(
                "Imprimanta Bluetooth „${imp.nume}” nu răspunde. E pornită și împerecheată?", e,
            )
        }
    }

    // ---------------------------------------------------------- descoperire

    fun arePermisiuneBluetooth(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED

    /** Dispozitivele BT deja împerecheate, ca (nume, adresa) — sursa listei pentru Bluetooth. */
    fun dispozitiveBluetooth(context: Context): List<Pair<String, String>> {
        // Missing permission or a missing adapter give an empty list instead of an error.
        if (!arePermisiuneBluetooth(context)) return emptyList()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return emptyList()
        // bondedDevices may be null; an unnamed device shows its address, and the list is sorted
        // by the name shown.
        return try {
            (adapter.bondedDevices ?: emptySet())
                .map { d -> (d.name ?: d.address) to d.address }
                .sortedBy { it.first }
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    /**
     * Scanează ultimul octet al subrețelei fiecărei interfețe locale pe portul [port]
     * și returnează IP-urile care acceptă conexiune — lista alegerii pentru
     * imprimanta de rețea. Probe cu timeout scurt, în paralel, 254 de gazde.
     */
    suspend fun cautaInRetea(port: Int = Imprimanta.PORT_IMPLICIT): List<String> = withContext(Dispatchers.IO) {
        // isUp can throw; such interfaces are treated as down. Only site-local IPv4 addresses are
        // kept.
        val ipuri = (NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList())
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrElse { false } }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { ia ->
                (ia.address as? Inet4Address)?.takeIf { it.isSiteLocalAddress }?.let { it to ia.networkPrefixLength }
            }
            .flatMap { (addr, prefix) ->
                // se scanează gazdele 1..254 din primii trei octeți (/24);
                // rețelele cu prefix mai scurt de /16 sunt sărite
                val baza = addr.address
                // Java bytes are signed, so "and 255" turns, for example, -64 into 192.
                val prefixBaza = "${baza[0].toInt() and 255}.${baza[1].toInt() and 255}.${baza[2].toInt() and 255}."
                if (prefix < 16) emptyList()
                else (1..254).map { prefixBaza + it }.filter { it != addr.hostAddress }
            }
            .distinct()

        // cel mult 48 de probe simultane
        val limita = Semaphore(48)
        // coroutineScope returns only after every probe ends, and each probe waits up to 350 ms.
        coroutineScope {
            ipuri.map { ip ->
                async {
                    limita.withPermit {
                        try {
                            // A successful connect is closed at once; reaching the next line means
                            // the port accepted.
                            Socket().use { it.connect(InetSocketAddress(ip, port), 350) }
                            ip
                        } catch (e: Throwable) {
                            // Any failure, including a timeout, drops the host.
                            null
                        }
                    }
                }
            }.awaitAll().filterNotNull().sortedBy { it.substringAfterLast('.').toIntOrNull() ?: 0 }
        }
    }
}
