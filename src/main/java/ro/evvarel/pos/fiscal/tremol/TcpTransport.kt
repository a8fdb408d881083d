/*
 * Implements TremolTransport over a plain TCP socket. open() connects, disables Nagle's algorithm
 * so small frames leave at once, and then sends the optional password line before any command.
 * readByte relies on the socket read timeout instead of polling.
 */
package ro.evvarel.pos.fiscal.tremol

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * TCP — pentru casele cu port Ethernet. Portul implicit e 8000.
 *
 * După connect(), dacă parola nu e goală, se trimite urmată de '\n';
 * altfel sărim peste.
 */
class TcpTransport(
    private val host: String,
    private val port: Int = 8000,
    private val password: String = "",
) : TremolTransport {

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override val isOpen: Boolean get() = socket?.isConnected == true

    override fun open() {
        val s = Socket()
        // Connect times out after 8 s. If it throws, the fields stay null and the object remains
        // not open.
        s.connect(InetSocketAddress(host, port), 8_000)
        s.tcpNoDelay = true
        socket = s
        input = s.getInputStream()
        output = s.getOutputStream()
        // Dacă avem parolă, o trimitem ca prima "frame".
        if (password.isNotBlank()) {
            write(password.toByteArray(TremolProtocol.CHARSET) + byteArrayOf('\n'.code.toByte()))
        }
    }

    override fun write(bytes: ByteArray) {
        val out = output ?: throw IOException("Legătura de rețea nu e deschisă.")
        out.write(bytes)
        out.flush()
    }

    override fun readByte(timeoutMs: Int): Int {
        val src = input ?: throw IOException("Legătura de rețea nu e deschisă.")
        // Set on every call, so each read gets its own timeout. Per Socket semantics, 0 means wait
        // indefinitely.
        socket?.soTimeout = timeoutMs
        return try {
            src.read()
        } catch (_: SocketTimeoutException) {
            -1
        }
    }

    override fun drain(): Int {
        val src = input ?: return 0
        var n = 0
        runCatching {
            // Same as the Bluetooth drain: it reads only what is already buffered, stops at end of
            // stream, and ignores errors.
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
}
