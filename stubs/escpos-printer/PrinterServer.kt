package ro.evvarel.pos.stubs

// Stand-in (not part of the app): an ESC/POS network printer. It listens on a loopback TCP port
// like a raw-port printer and keeps the bytes of each connection (one print job each).

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class PrinterServer(port: Int = 0, private val dosar: File? = null) : AutoCloseable {
    private val socket = ServerSocket(port, 10, InetAddress.getLoopbackAddress())
    private val lucrari = LinkedBlockingQueue<ByteArray>()
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "imprimanta-$port") {
            var n = 0
            while (!socket.isClosed) {
                val c = runCatching { socket.accept() }.getOrNull() ?: break
                val date = c.use { it.getInputStream().readBytes() }
                dosar?.let { File(it, "lucrare-${++n}.bin").writeBytes(date); println("job $n: ${date.size} bytes") }
                lucrari.put(date)
            }
        }
    }

    /** The next job received, or null after [secunde]. */
    fun urmatoarea(secunde: Long = 10): ByteArray? = lucrari.poll(secunde, TimeUnit.SECONDS)

    override fun close() = socket.close()

    companion object {
        /** Start: `PrinterServer [port] [folder]` — each job is written to folder/lucrare-N.bin. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dosar = File(args.getOrElse(1) { "target/imprimanta" }).apply { mkdirs() }
            val s = PrinterServer(args.getOrNull(0)?.toInt() ?: 9100, dosar)
            println("ESC/POS printer on 127.0.0.1:${s.port}, jobs in $dosar")
        }
    }
}
