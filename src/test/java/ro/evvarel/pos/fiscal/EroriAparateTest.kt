package ro.evvarel.pos.fiscal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.custom.CustomPrinter
import ro.evvarel.pos.fiscal.partner.PartnerEvoPrinter
import ro.evvarel.pos.fiscal.tremol.TremolNativePrinter

/** Răspunsurile de refuz ale aparatelor, prin driverele reale, ajung FiscalError de tip DEVICE. */
@RunWith(RobolectricTestRunner::class)
class EroriAparateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Ascultă pe 127.0.0.1 și răspunde la prima comandă cu [raspuns]. */
    private fun aparat(raspuns: ByteArray): Int {
        // Port 0 lets the OS pick a free port. With a backlog of 1, the single connection queues
        // even if it arrives before accept() runs.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Only one connection is served, so a second connect would go unanswered.
            server.accept().use { s ->
                s.getInputStream().read(ByteArray(512))
                // The reply is written after a single read of up to 512 bytes, so the command is
                // expected to fit in that one read.
                s.getOutputStream().write(raspuns)
                // Draining until end of stream keeps the socket open until the driver closes its
                // side, so the driver can read the whole reply.
                while (s.getInputStream().read() >= 0) Unit
            }
            server.close()
        }
        // The port is returned while the thread may still wait in accept(), because the listening
        // socket is already bound.
        return server.localPort
    }

    /**
     * The Partner Evo test uses this too, so its driver reaches the HTTP server through the same
     * TCP host and port fields.
     */
    private fun config(device: FiscalDevice, port: Int) = PosConfig(fiscalDevice = device,
        fiscalTransport = FiscalTransport.TCP, fiscalTcpHost = "127.0.0.1", fiscalTcpPort = port)

    @Test fun tremolAckWithDeviceStatus() = runBlocking {
        // ACK, secvența 1, aparat '4' (bon fiscal deschis), comandă '0'
        val config = config(FiscalDevice.TREMOL, aparat(byteArrayOf(6, 0x21, 0x34, 0x30, 0x32, 0x35, 0x0A)))
        val printer = TremolNativePrinter(context)
        // If the driver returns success, the cast throws and the test fails.
        val e = (printer.cancelOpenReceipt(config) as FiscalResult.Failure).error
        printer.disconnect()
        assertEquals(FiscalError.Kind.DEVICE, e.kind)
        // Passing the message as the assertion text shows it on failure.
        assertTrue(e.message, e.message.contains("Există un bon fiscal deschis"))
    }

    @Test fun customErrReply() = runBlocking {
        // "0004004ERR54": 682 % 100 = 82
        val config = config(FiscalDevice.CUSTOM, aparat(byteArrayOf(6, 2) + "0004004ERR5482".toByteArray() + 3))
        val printer = CustomPrinter(context)
        val e = (printer.closeOpenNonFiscal(config) as FiscalResult.Failure).error
        printer.disconnect()
        // e.cause is copied into the expected value, so only kind and message decide equality.
        assertEquals(FiscalError(FiscalError.Kind.DEVICE, "Închidere bon nefiscal — trebuie făcut raportul Z (ERR54)", e.cause), e)
    }

    @Test fun partnerEvoErrField() = runBlocking {
        // A backlog of 0 asks for the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val cai = mutableListOf<String>()
        // Recording the path and body lets the last line check that exactly one request, to
        // /anulare, was sent.
        server.createContext("/") { ex ->
            cai += ex.requestURI.path + " " + ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The status is 200 and the refusal is carried only by the err field in the body.
            val corp = """{"err":"87"}""".toByteArray()
            ex.sendResponseHeaders(200, corp.size.toLong())
            ex.responseBody.use { it.write(corp) }
        }
        server.start()
        val printer = PartnerEvoPrinter(context)
        val e = (printer.cancelOpenReceipt(config(FiscalDevice.PARTNER_EVO, server.address.port)) as FiscalResult.Failure).error
        server.stop(0)
        assertEquals(FiscalError.Kind.DEVICE, e.kind)
        assertEquals("Anulare bon — casa are un bon deschis (cod 87)", e.message)
        // Code 87 also leaves lastHadOpenReceipt set on the printer.
        assertTrue(printer.lastHadOpenReceipt)
        assertTrue(cai.single().startsWith("/anulare {\"uuid\":"))
    }
}
