/*
 * Lists the attached USB devices, finds one by a "VVVV:PPPP" hex id or by fallback rules, and gets
 * the user's permission to use it. Permission requests register a one-shot, non-exported receiver
 * on the application context, then ask UsbManager to send its result broadcast to this app's
 * package. The callback form runs at once when no device is found or permission is already held.
 * The blocking form waits on a latch until a timeout and then reads the permission state again.
 */
package ro.evvarel.pos.fiscal

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class UsbAparate(context: Context) {

    /**
     * Receivers are registered and unregistered on this same context, so the two calls must keep
     * using it.
     */
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    fun lista(): List<AparatUsb> =
        manager.deviceList.values
            .map { d ->
                val eticheta = d.productName ?: d.manufacturerName ?: "Aparat USB"
                // For example, vendor 0x0403 and product 0x6001 give the id "0403:6001", which
                // appears alone and again inside the label.
                AparatUsb(
                    id = idul(d),
                    eticheta = "$eticheta (${idul(d)})",
                    arePermisiune = manager.hasPermission(d)
                )
            }
            .sortedBy { it.eticheta }

    fun gaseste(id: String): UsbDevice? {
        val aparate = manager.deviceList.values.toList()
        // A given id is trimmed and matched case-insensitively, with no fallback, so an unknown id
        // returns null. A blank id tries known vendors first, then any device with a bulk in/out
        // interface.
        if (id.isNotBlank()) {
            return aparate.firstOrNull { idul(it).equals(id.trim(), ignoreCase = true) }
        }
        return aparate.firstOrNull { it.vendorId in PRODUCATORI_CUNOSCUTI }
            ?: aparate.firstOrNull { areInterfataSeriala(it) }
    }

    fun cerePermisiunea(id: String, gata: () -> Unit) {
        // gata also runs when no device is found, so callers must not take the callback as a
        // grant.
        val device = gaseste(id) ?: run { gata(); return }
        if (manager.hasPermission(device)) {
            gata()
            return
        }
        trimiteCererea(device) { gata() }
    }

    @Throws(InterruptedException::class)
    fun cerePermisiuneaSiAsteapta(aparat: UsbDevice, secunde: Long): Boolean {
        val gata = CountDownLatch(1)
        trimiteCererea(aparat) { gata.countDown() }
        // The await result is ignored, and the answer comes from hasPermission, so a timeout or a
        // denial both give false. onReceive runs on the main thread, so waiting there would hold
        // off the broadcast until the timeout.
        gata.await(secunde, TimeUnit.SECONDS)
        return manager.hasPermission(aparat)
    }

    private fun trimiteCererea(device: UsbDevice, raspuns: () -> Unit) {
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering here makes the receiver one-shot, and runCatching absorbs the
                // error if it is already gone.
                runCatching { appContext.unregisterReceiver(this) }
                raspuns()
            }
        }
        ContextCompat.registerReceiver(
            appContext, receptor, IntentFilter(ACTIUNE_PERMISIUNE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // On Android 12 and later the PendingIntent must be mutable, because the system adds the
        // device and grant extras to it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // Every request uses request code 0 and the same action, so they share one PendingIntent,
        // and each live receiver reacts to any result broadcast.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext, 0, Intent(ACTIUNE_PERMISIUNE).setPackage(appContext.packageName), flags
        )
        manager.requestPermission(device, pendingIntent)
    }

    /**
     * %04X pads to four uppercase hex digits, for example 1155 becomes "0483".
     */
    private fun idul(d: UsbDevice) =
        "%04X:%04X".format(d.vendorId, d.productId)

    /** Heuristică de ultimă instanță: caută o interfață cu endpoint-uri bulk
     *  atât de intrare, cât și de ieșire. */
    private fun areInterfataSeriala(d: UsbDevice): Boolean {
        // Endpoints are not combined across interfaces, so a single interface must have both bulk
        // directions.
        for (i in 0 until d.interfaceCount) {
            val intf = d.getInterface(i)
            val endpoints = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            val bulk = endpoints.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val areIn = bulk.any { it.direction == UsbConstants.USB_DIR_IN }
            val areOut = bulk.any { it.direction == UsbConstants.USB_DIR_OUT }
            if (areIn && areOut) return true
        }
        return false
    }

    private companion object {
        const val ACTIUNE_PERMISIUNE = "ro.evvarel.pos.USB_PERMISIUNE"

        /** ID-uri de producător încercate primele când nu e dat un identificator. */
        val PRODUCATORI_CUNOSCUTI = setOf(
            0xFFF0,
            0x0403,  // FTDI
            0x0483,  // STMicro
            0x0DD4
        )
    }
}
