package ro.evvarel.pos.fiscal.tremol

import java.io.Closeable
import java.io.IOException

private const val CONNECT_TIMEOUT_MS = 8000

/**
 * Canalul prin care vorbim cu imprimanta.
 */
internal interface TremolTransport : Closeable {
    /** Deschide canalul. */
    @Throws(IOException::class, InterruptedException::class)
    fun open()

    /**
     * Callers must handle interruption as well as I/O failure.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun write(bytes: ByteArray)

    @Throws(IOException::class)
    fun drain(): Int

    /** Citește un octet, așteptând cel mult [timeoutMs] milisecunde. */
    @Throws(IOException::class, InterruptedException::class)
    fun readByte(timeoutMs: Int): Int

    val isOpen: Boolean
}
