/*
 * Implements TremolTransport over a Bluetooth RFCOMM socket. open() finds a bonded device by name,
 * connects, and keeps the socket's streams in fields that write, readByte and drain then use.
 * write and readByte throw IOException until open() succeeds, while drain just returns 0. close()
 * releases everything and clears the fields, so open() can be called again.
 */
package ro.evvarel.pos.fiscal.tremol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth Classic (SPP — Serial Port Profile). E nevoie ca tableta să fi
 * făcut PERECHEREA din setările Android, înainte — noi adresăm casa după nume.
 */
class BluetoothTransport(
    context: Context,
    private val deviceName: String,
) : TremolTransport {

    private val appContext = context.applicationContext
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * Goes false after close() because the socket field is reset to null.
     */
    override val isOpen: Boolean get() = socket?.isConnected == true

    @SuppressLint("MissingPermission")
    override fun open() {
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: throw IOException("Tableta nu are Bluetooth.")
        if (!adapter.isEnabled) throw IOException("Bluetooth-ul e oprit.")

        // The name match is exact. If several paired devices share the name, the first one listed
        // wins. A null bonded set is treated as not paired.
        val device = adapter.bondedDevices?.firstOrNull { it.name == deviceName }
            ?: throw IOException("Casa „$deviceName” nu e împerecheată. Împerechează-o din setările Android.")

        // Discovery is cancelled before connecting because it slows RFCOMM connections; any
        // failure here is ignored.
        runCatching { adapter.cancelDiscovery() }

        val sock = device.createRfcommSocketToServiceRecord(SPP)
        // The socket is stored before connect() so that close() can still release it if connect
        // throws.
        socket = sock
        sock.connect()
        input = sock.inputStream
        output = sock.outputStream
    }

    override fun write(bytes: ByteArray) {
        val out = output ?: throw IOException("Legătura Bluetooth nu e deschisă.")
        out.write(bytes)
        out.flush()
    }

    /**
     * Polls available() every 5 ms until the deadline. With timeoutMs 0 or negative it returns -1
     * at once. Otherwise it returns 0–255, or -1 at end of stream.
     */
    override fun readByte(timeoutMs: Int): Int {
        val src = input ?: throw IOException("Legătura Bluetooth nu e deschisă.")
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (src.available() > 0) return src.read()
            Thread.sleep(5)
        }
        return -1
    }

    override fun drain(): Int {
        val src = input ?: return 0
        var n = 0
        runCatching {
            // Discards bytes already buffered and stops at end of stream. Exceptions are swallowed
            // and the count so far is returned.
            while (src.available() > 0 && src.read() >= 0) n++
        }
        return n
    }

    override fun close() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    private companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
