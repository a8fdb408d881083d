/*
 * Reads the names of bonded Bluetooth devices in natural string order, and returns an empty list
 * whenever the connect permission is missing or the system refuses access.
 */
package ro.evvarel.pos.fiscal

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Numele aparatelor Bluetooth deja imperecheate in setarile Android, sortate.
 */
object PairedBluetooth {
    /**
     * Before Android 12 (API S), no runtime permission is needed, so this is true there.
     */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission")
    fun deviceNames(context: Context): List<String> {
        if (!hasPermission(context)) return emptyList()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        return try {
            // A missing adapter or device set gives an empty list, and devices without a name are
            // skipped.
            adapter?.bondedDevices.orEmpty().mapNotNull { it.name }.sorted()
        } catch (e: SecurityException) {
            emptyList()
        }
    }
}
