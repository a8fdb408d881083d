package ro.evvarel.pos.fiscal.datecs

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.UUID

/**
 * Autodescoperirea BC50 / BlueCash pe Bluetooth Low Energy.
 *
 * Scanarea rulează fără filtre; dispozitivele Datecs sunt recunoscute după
 * prefixul serviciului anunțat sau după nume.
 */
object DatecsBle {

    /** Prefixul serviciului Datecs „d839fc3c-84dd-4c36-9126-xxxxxxxxxxxx”. */
    const val PREFIX_SERVICIU = "d839fc3c-84dd-4c36-9126-"

    /** Caracteristicile BLE ale unui BC50 / BlueCash. */
    val CITIRE: UUID = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4")
    val SCRIERE: UUID = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0")
    val ALIMENTARE: UUID = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD")
    val TREZIRE: UUID = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0")

    /** Un BC50 descoperit prin BLE. */
    data class Gasit(val adresa: String, val nume: String, val datecs: Boolean, val semnal: Int)

    /**
     * Prefixul care marchează o selecție BLE: „BLE:” urmat de adresa MAC și,
     * opțional, de numele dispozitivului.
     */
    const val PREFIX_SELECTIE = "BLE:"

    fun esteBle(selectie: String): Boolean = selectie.startsWith(PREFIX_SELECTIE)

    /** Construiește identificatorul unei selecții BLE din adresă și nume. */
    fun selectie(adresa: String, nume: String) = "BLE:$adresa $nume".trim()

    fun adresa(selectie: String): String? {
        // Matches six colon-separated hex pairs right after the prefix. The result is uppercased,
        // so "BLE:aa:bb:cc:dd:ee:ff" gives "AA:BB:CC:DD:EE:FF"; anything else gives null.
        val m = Regex("^BLE:([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5})").find(selectie)
        return m?.groupValues?.get(1)?.uppercase(Locale.ROOT)
    }

    /**
     * The name is everything after the first space, or "" when there is none.
     */
    fun nume(selectie: String): String =
        selectie.removePrefix(PREFIX_SELECTIE).substringAfter(' ', "").trim()

    fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Permisiunile BLE: pe Android 12+ sunt cele de scanare și conectare, altfel locația. */
    fun permisiuni(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun arePermisiuni(context: Context): Boolean =
        permisiuni().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Caută dispozitivele BLE cu nume timp de [durataMs] și le întoarce prin [gata]
     * (sortate cu mai întâi cele care se anunță ca Datecs, apoi după semnal).
     * Dacă scanarea nu a putut porni, [gata] primește null și motivul de afișat.
     */
    @SuppressLint("MissingPermission")
    fun cauta(
        context: Context,
        durataMs: Long,
        gata: (List<Gasit>?, String?) -> Unit,
    ) {
        val ui = Handler(Looper.getMainLooper())
        if (!arePermisiuni(context)) {
            gata(null, "Lipsește permisiunea Bluetooth."); return
        }
        val adapter = adapter(context) ?: run { gata(null, "Tableta nu are Bluetooth."); return }
        if (!adapter.isEnabled) { gata(null, "Bluetooth-ul e oprit."); return }
        val scanner = adapter.bluetoothLeScanner ?: run {
            gata(null, "Tableta nu poate căuta dispozitive BLE."); return
        }

        // Keyed by address, so repeated advertisements from one device replace its entry and keep
        // the latest RSSI. Access is synchronized because scan callbacks and the delayed read
        // below may run on different threads.
        val gasite = LinkedHashMap<String, Gasit>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, raw: ScanResult) {
                val rec = raw.scanRecord
                // Reading the device name can throw SecurityException when connect permission is
                // missing, so a failure counts as no name.
                val nume = rec?.deviceName ?: runCatching { raw.device.name }.getOrNull()
                // Devices without a name are never listed.
                if (nume.isNullOrBlank()) return
                // BC50-ul se recunoaște după serviciul anunțat sau după nume,
                // ca să fie plasat deasupra celorlalte dispozitive BLE.
                val seAnunta = rec?.serviceUuids.orEmpty().any {
                    it.uuid.toString().lowercase(Locale.ROOT).startsWith(PREFIX_SERVICIU)
                } || Regex("""(?i)bc ?50|bluecash|datecs""").containsMatchIn(nume)
                synchronized(gasite) {
                    gasite[raw.device.address] = Gasit(raw.device.address, nume, seAnunta, raw.rssi)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                ui.post {
                    ui.removeCallbacksAndMessages(null)
                    gata(null, "Căutarea BLE a eșuat (cod $errorCode).")
                }
            }
        }

        try {
            scanner.startScan(
                null,
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(),
                callback,
            )
        } catch (_: SecurityException) {
            gata(null, "Lipsește permisiunea Bluetooth."); return
        }

        // Results reach the caller on the main thread once durataMs has passed. The earlier
        // failures call gata directly on the caller's thread.
        ui.postDelayed({
            // Stopping can throw if the adapter was turned off or permission revoked meanwhile;
            // the collected list is still returned.
            runCatching { scanner.stopScan(callback) }
            val lista = synchronized(gasite) { gasite.values.toList() }
                .sortedWith(compareByDescending<Gasit> { it.datecs }.thenByDescending { it.semnal })
            gata(lista, null)
        }, durataMs)
    }
}
