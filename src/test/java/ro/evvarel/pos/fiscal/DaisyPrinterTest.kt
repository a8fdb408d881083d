/*
 * Runs a whole receipt through DaisyPrinter over Robolectric's Bluetooth shadows and records each
 * command the till receives. casa() must run before printReceipt. It grants the permission, bonds
 * a device named "Daisy" and starts a daemon thread. That thread reads each request frame from the
 * socket's output sink, stores its command and data in primite, and writes an all-clear reply to
 * the input feeder. The test then checks only the 0x35 commands recorded, which carry the two
 * payments.
 */
package ro.evvarel.pos.fiscal

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.fiscal.daisy.DaisyPrinter

/** A Daisy receipt through the real driver, against a paired till that accepts every command. */
@RunWith(RobolectricTestRunner::class)
class DaisyPrinterTest {
    /** Commands received, as (command, data). */
    private val primite = Collections.synchronizedList(mutableListOf<Pair<Int, String>>())

    /**
     * Pairs a till named "Daisy" over Bluetooth that answers each frame with status all clear and
     * no data.
     */
    private fun casa() {
        // The permission is granted before any Bluetooth call, so the driver's calls are not
        // refused.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Daisy")
        // The adapter must be enabled and list the device as bonded, and the driver is looked up
        // by the name "Daisy" set above.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setBondedDevices(setOf(device)) }
        // The socket is for the serial-port service UUID, and its shadow exposes both directions
        // of the stream to the reply loop.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        // intrare yields the bytes the driver writes, and iesire feeds the bytes the driver will
        // read.
        val intrare = socket.outputStreamSink
        val iesire = socket.inputStreamFeeder
        // As a daemon, the thread does not keep the JVM alive, and runCatching ends the loop
        // without failing the test when a read throws.
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    // Bytes are skipped until a frame start byte 1.
                    if (intrare.read() != 1) continue
                    val lungime = intrare.read()
                    // The length byte is 28 more than the count of bytes after it. Those bytes are
                    // the sequence, the command, lungime - 36 data bytes and six trailing bytes
                    // that are read but not checked. For command 69 with data "X", as in
                    // ProtocoaleTest, the length is 37, so nine bytes follow and one of them is
                    // data.
                    val rest = intrare.readNBytes(lungime - 28)
                    // Masking keeps bytes above 127 from turning negative.
                    val (seq, cmd) = rest[0].toInt() and 0xFF to (rest[1].toInt() and 0xFF)
                    // ISO-8859-1 decodes one character per byte.
                    primite.add(cmd to String(rest, 2, lungime - 36, Charsets.ISO_8859_1))
                    // The reply echoes the request's sequence and command, carries no data, and
                    // puts six zero status bytes between its separators.
                    val corp = byteArrayOf(43, seq.toByte(), cmd.toByte(), 4, 0, 0, 0, 0, 0, 0, 5)
                    val suma = corp.sumOf { it.toInt() and 0xFF }
                    // The checksum is the byte sum of corp, written as four bytes of 0x30 plus
                    // each nibble, highest first. For sequence 0x21 and command 0x35 the sum is
                    // 43+33+53+4+5 = 138 = 0x008A, giving 0x30 0x30 0x38 0x3A.
                    iesire.write(byteArrayOf(1) + corp + ByteArray(4) { (0x30 + (suma shr 12 - 4 * it and 0xF)).toByte() } + 3)
                    // Flushing makes the reply readable at once.
                    iesire.flush()
                }
            }
        }
    }

    /**
     * The payments of 10.00 and 5.00 add up to the single 15.00 line.
     */
    @Test fun cashAndCardPaymentsEachGoToTheTill() = runBlocking {
        casa()
        // Bluetooth transport, looking for the device name that casa() set.
        val config = PosConfig(fiscalDevice = FiscalDevice.DAISY, fiscalTransport = FiscalTransport.BLUETOOTH, fiscalBtDeviceName = "Daisy")
        val printer = DaisyPrinter(ApplicationProvider.getApplicationContext())
        val request = FiscalReceiptRequest(
            listOf(FiscalLine("Cafea", VatClass.A, Money(1500), 1.0)),
            listOf(FiscalPayment(FiscalPaymentType.P0, Money(1000)), FiscalPayment(FiscalPaymentType.P1, Money(500))),
        )
        val rezultat = printer.printReceipt(request, config)
        // Disconnecting before the assertions means it runs even when one fails.
        printer.disconnect()
        // The result's text is the assertion message, so a Failure shows its error.
        assertTrue(rezultat.toString(), rezultat is FiscalResult.Success)
        // Each payment goes as its own 0x35 command, in request order. Its data is a tab, one code
        // character and the amount with two decimals: "3" then 10.00 for P0, and "1" then 5.00 for
        // P1. All other commands are recorded but not checked.
        assertEquals(listOf("\t310.00", "\t15.00"), primite.filter { it.first == 0x35 }.map { it.second })
    }
}
