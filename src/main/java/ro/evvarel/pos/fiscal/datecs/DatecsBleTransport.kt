/*
 * Connects to a Datecs cash register over Bluetooth LE and exposes it as a byte stream for the
 * Tremol driver. GATT callbacks arrive on a binder thread and are turned into typed events in one
 * queue, while notified data bytes go into a second queue. `open` must run first: it connects,
 * negotiates the MTU, discovers services, picks the characteristics, enables notifications and
 * waits for the power state to report ready. After that, `write` sends in MTU-sized chunks and
 * waits for each confirmation, and `readByte` polls the byte queue. `close` releases the
 * connection, and `open` also calls it on any failure.
 */
package ro.evvarel.pos.fiscal.datecs

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ro.evvarel.pos.fiscal.FiscalLog
import ro.evvarel.pos.fiscal.tremol.TremolTransport

/**
 * Transport BLE pentru casele Datecs.
 *
 * Callback-urile GATT sunt puse într-o coadă de evenimente, consumată de
 * threadul apelant cu timeout. Octeții primiți prin notificări ajung într-o
 * coadă separată, citită de driver-ul Tremol.
 */
@SuppressLint("MissingPermission")
class DatecsBleTransport @Throws(IOException::class) constructor(
    context: Context,
    private val selectie: String,
) : TremolTransport {

    private val appContext = context.applicationContext
    private val adresa = DatecsBle.adresa(selectie)
        ?: throw IOException("Casa BLE aleasă nu e validă. Caut-o din nou în Setări.")
    private val numeSalvat = DatecsBle.nume(selectie)

    /** Octeți reali primiți DUPĂ notificări active; nu îi citim proactiv din GATT. */
    private val primite = LinkedBlockingQueue<Int>()
    /** Callback-urile GATT devin evenimente consumate de threadul apelant. */
    private val evenimente = LinkedBlockingQueue<Eveniment>()

    /**
     * Volatile because the GATT callback thread clears it on disconnect while the caller thread
     * reads it in `write`, `readByte` and the error check in `open`.
     */
    @Volatile private var conectat = false
    /**
     * Last power-state text, written by notifications on the callback thread and by explicit reads
     * on the caller thread; empty means nothing has been received yet.
     */
    @Volatile private var stareAlimentare = ""
    private var gatt: BluetoothGatt? = null
    private var alimentare: BluetoothGattCharacteristic? = null
    private var citire: BluetoothGattCharacteristic? = null
    private var scriere: BluetoothGattCharacteristic? = null
    private var trezire: BluetoothGattCharacteristic? = null
    /**
     * Maximum payload per write before MTU negotiation; `open` raises it if the device accepts a
     * larger MTU.
     */
    private var pachet = 20

    /**
     * Both conditions are needed: `conectat` drops on a link loss, while `gatt` is nulled only by
     * `close`.
     */
    override val isOpen: Boolean get() = conectat && gatt != null

    /**
     * There is one type per callback kind, so `asteaptaSau` can wait for a specific kind and skip
     * the others.
     */
    private sealed interface Eveniment {
        data class Conexiune(val stare: Int, val cod: Int) : Eveniment
        data class Servicii(val cod: Int) : Eveniment
        data class Mtu(val mtu: Int, val cod: Int) : Eveniment
        data class Descriptor(val cod: Int) : Eveniment
        data class Scris(val cod: Int) : Eveniment
        data class Citit(val valoare: ByteArray, val cod: Int) : Eveniment
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Any state other than connected marks the link as down at once, so a caller blocked
            // in `readByte` fails instead of waiting on bytes that will never come.
            if (newState != BluetoothProfile.STATE_CONNECTED) conectat = false
            evenimente.offer(Eveniment.Conexiune(newState, status))
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            evenimente.offer(Eveniment.Servicii(status))
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            evenimente.offer(Eveniment.Mtu(mtu, status))
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            d: BluetoothGattDescriptor,
            status: Int
        ) {
            evenimente.offer(Eveniment.Descriptor(status))
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int
        ) {
            evenimente.offer(Eveniment.Scris(status))
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            evenimente.offer(Eveniment.Citit(value, status))
        }

        @Deprecated("Android < 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int
        ) {
            // The guard keeps this legacy overload from queuing on Android 13 and above, where the
            // overload that receives the value does it, so a read result is not queued twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                evenimente.offer(Eveniment.Citit(c.value ?: byteArrayOf(), status))
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            primeste(c, value)
        }

        @Deprecated("Android < 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic
        ) {
            // Same guard as for reads: on Android 13 and above only the overload with a value
            // parameter feeds `primeste`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                primeste(c, c.value ?: byteArrayOf())
            }
        }
    }

    /**
     * Routes notified values by characteristic: data bytes are queued one by one as 0..255 ints,
     * and a power notification replaces the stored state text. Values from any other
     * characteristic are dropped.
     */
    private fun primeste(c: BluetoothGattCharacteristic, valoare: ByteArray) {
        when (c.uuid) {
            DatecsBle.CITIRE -> {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so -1 stays free to
                // mean a timeout in `readByte`.
                for (b in valoare) primite.offer(b.toInt() and 0xFF)
            }
            DatecsBle.ALIMENTARE -> {
                stareAlimentare = valoare.toString(Charsets.US_ASCII).trim()
            }
        }
    }

    @Throws(IOException::class)
    override fun open() {
        if (!DatecsBle.arePermisiuni(appContext)) {
            throw IOException(
                "Aplicația nu are permisiunea Bluetooth. Caută casa BLE din Setări ca să o ceară."
            )
        }
        val adapter = DatecsBle.adapter(appContext)
            ?: throw IOException("Tableta nu are Bluetooth.")
        if (!adapter.isEnabled) throw IOException("Bluetooth-ul e oprit.")
        val device = try {
            adapter.getRemoteDevice(adresa)
        } catch (e: IllegalArgumentException) {
            throw IOException("Adresa BLE „$adresa” nu e validă.")
        }
        // Clearing both queues stops events or bytes left over from an earlier connection from
        // being taken as answers in this one.
        evenimente.clear()
        primite.clear()
        FiscalLog.add("   BLE: conectare la $adresa ${numeSalvat.ifBlank { "" }}".trimEnd())

        val nou = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw IOException("Android n-a putut porni conexiunea BLE.")
        gatt = nou
        try {
            // Each wait below also throws if a disconnect event arrives while another event type
            // is expected.
            val conn = asteaptaSau<Eveniment.Conexiune>(CONECTARE_MS)
                ?: throw IOException(
                    "Casa BLE nu a răspuns la conectarea BLE în ${CONECTARE_MS / 1000} s."
                )
            if (conn.stare != BluetoothProfile.STATE_CONNECTED) {
                throw IOException(
                    "Casa BLE n-a acceptat conexiunea (cod ${conn.cod}). E pornită și aproape de tabletă?"
                )
            }
            conectat = true

            // MTU negotiation is optional: if the request is refused, times out or fails, `pachet`
            // keeps its previous value.
            if (nou.requestMtu(MTU_DORIT)) {
                asteaptaSau<Eveniment.Mtu>(OPERATIE_MS)?.let { mtu ->
                    if (mtu.cod == BluetoothGatt.GATT_SUCCESS) {
                        // Three bytes of each ATT packet are header, so an MTU of 512 gives 509
                        // payload bytes; an MTU of 23 gives 20, and the lower bound keeps anything
                        // smaller at 20.
                        pachet = (mtu.mtu - 3).coerceAtLeast(20)
                    }
                }
            }
            FiscalLog.add("   BLE: pachet de $pachet octeți")

            if (!nou.discoverServices()) {
                throw IOException("Nu s-au putut citi serviciile casei BLE.")
            }
            val servicii = asteaptaSau<Eveniment.Servicii>(CONECTARE_MS)
                ?: throw IOException(
                    "Casa BLE nu a răspuns la citirea serviciilor BLE în ${CONECTARE_MS / 1000} s."
                )
            if (servicii.cod != BluetoothGatt.GATT_SUCCESS) {
                throw IOException("Casa BLE n-a trimis serviciile (cod ${servicii.cod}).")
            }
            gasesteCaracteristicile(nou)
            // `gasesteCaracteristicile` throws when `citire` is missing, so this non-null
            // assertion cannot fail here.
            val caracterCitire = citire!!
            activeazaNotificari(nou, caracterCitire)
            alimentare?.let { c ->
                val notifica =
                    c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                val indica =
                    c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                if (notifica || indica) {
                    // Failing to enable power notifications is not fatal, unless the link dropped
                    // or the thread was interrupted; readiness then depends only on explicit reads.
                    runCatching { activeazaNotificari(nou, c) }
                        .onFailure { if (it is InterruptedException || !conectat) throw it }
                }
            }
            asteaptaGata(nou)
            FiscalLog.add("   BLE: casa e gata")
        } catch (e: Exception) {
            close()
            throw if (e is IOException) e else IOException(e.message ?: "Conexiunea BLE a eșuat.", e)
        }
    }

    @Throws(IOException::class)
    private fun gasesteCaracteristicile(g: BluetoothGatt) {
        val servicii = g.services.orEmpty()
        // Logs each service UUID shortened to its first 8 and last 4 characters.
        FiscalLog.add("   BLE: servicii ${servicii.joinToString { it.uuid.toString().take(8) + "…" + it.uuid.toString().takeLast(4) }}")
        // Serviciile Datecs proprii sunt căutate înaintea celorlalte.
        val candidate = servicii.filter { service ->
            service.uuid.toString().lowercase().startsWith("d839fc3c-84dd-4c36-9126-")
        } + servicii
        // Services with the prefix come first in the list and then appear again with all the
        // others, so `firstOrNull` prefers a characteristic from a matching service when the same
        // UUID exists in several services.
        val caracteristici = candidate.flatMap { it.characteristics.orEmpty() }
        citire = caracteristici.firstOrNull { it.uuid == DatecsBle.CITIRE }
        scriere = caracteristici.firstOrNull { it.uuid == DatecsBle.SCRIERE }
        alimentare = caracteristici.firstOrNull { it.uuid == DatecsBle.ALIMENTARE }
        trezire = caracteristici.firstOrNull { it.uuid == DatecsBle.TREZIRE }
        // Power and wake characteristics are optional; only read and write are required.
        if (citire == null || scriere == null) {
            throw IOException(
                "Nu am găsit caracteristicile de date Datecs pe dispozitivul ales. E o casă BlueCash?"
            )
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun activeazaNotificari(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
        // This only enables local delivery of callbacks. The remote side starts sending once the
        // descriptor below is written.
        if (!g.setCharacteristicNotification(c, true)) {
            throw IOException("Casa BLE n-a acceptat notificările.")
        }
        // Without the descriptor, the method returns after the local enable and does not wait for
        // any confirmation.
        val descriptor = c.getDescriptor(CCCD) ?: return
        val valoare =
            if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
        // Android 13 added an overload that takes the value and returns a status code. Older
        // versions set the value on the descriptor and return a boolean.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(descriptor, valoare) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run { descriptor.value = valoare; g.writeDescriptor(descriptor) }
        }
        if (!ok) throw IOException("Nu s-au putut porni notificările BLE.")
        val rezultat = asteaptaSau<Eveniment.Descriptor>(OPERATIE_MS)
            ?: throw IOException(
                "Casa BLE nu a răspuns la pornirea notificărilor BLE în ${OPERATIE_MS / 1000} s."
            )
        if (rezultat.cod != BluetoothGatt.GATT_SUCCESS) {
            throw IOException("Casa BLE a refuzat notificările (cod ${rezultat.cod}).")
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun asteaptaGata(g: BluetoothGatt) {
        val c = alimentare ?: return
        val poateCiti = c.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0
        if (poateCiti) citesteAlimentarea(g, c)
        FiscalLog.add("   BLE: alimentare „${stareAlimentare.ifBlank { "?" }}”")

        // Gives a 10 s budget, re-reading about every 250 ms, so there are roughly 40 reads at
        // most; the wake pause also counts against this budget.
        val termen = System.currentTimeMillis() + PREGATIRE_MS
        var amTrezit = false
        while (true) {
            val stare = stareAlimentare
            // These are the only two values this loop accepts as ready.
            if (stare == "1" || stare == "4") break
            if (stare == "0" && !amTrezit) {
                // Casa e trezită o singură dată, urmată de o pauză.
                trezeste(g)
                Thread.sleep(PAUZA_DUPA_TREZIRE_MS)
                // Fără READ starea nu mai poate fi verificată.
                if (!poateCiti) return
                amTrezit = true
            }
            if (System.currentTimeMillis() >= termen) {
                // If no state was ever received, the device is taken as ready rather than failing;
                // a known state that is not ready causes an error.
                if (stare.isBlank()) return
                throw IOException(
                    "Casa BLE nu a ajuns în starea „gata”. Pornește-o și încearcă din nou."
                )
            }
            Thread.sleep(250)
            if (poateCiti) citesteAlimentarea(g, c)
        }
        // The longer pause after a wake gives the device time to settle before the first command.
        Thread.sleep(if (amTrezit) PAUZA_DUPA_TREZIRE_MS else PAUZA_GATA_MS)
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun citesteAlimentarea(
        g: BluetoothGatt,
        c: BluetoothGattCharacteristic
    ) {
        // Read failures are silent here: a refused request, a timeout or an error status leaves
        // the previous state unchanged, and the polling loop in `asteaptaGata` keeps going.
        if (!g.readCharacteristic(c)) return
        val citit = asteaptaSau<Eveniment.Citit>(OPERATIE_MS) ?: return
        if (citit.cod != BluetoothGatt.GATT_SUCCESS) return
        stareAlimentare = citit.valoare.toString(Charsets.US_ASCII).trim()
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun trezeste(g: BluetoothGatt) {
        val caracter = trezire
            ?: throw IOException("Casa BLE doarme, dar nu are caracteristica de trezire.")
        // Uses the saved name first and falls back to the name the device reports. Reading that
        // name is wrapped, so an exception yields an empty string.
        val nume = numeSalvat.ifBlank {
            runCatching { g.device.name }.getOrNull().orEmpty()
        }
        FiscalLog.add("   BLE: casa doarme; se trezește cu „$nume”")
        // Trezirea se face scriind numele casei în ASCII.
        scrieCaracteristica(
            g,
            caracter,
            nume.toByteArray(Charsets.US_ASCII),
            cuRaspuns = true
        )
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun write(bytes: ByteArray) {
        val g = gatt ?: throw IOException("Conexiunea BLE nu e deschisă.")
        val c = scriere ?: throw IOException("Lipsește caracteristica BLE de scriere.")
        if (!conectat) throw IOException("Conexiunea BLE s-a întrerupt.")
        // Scriem cu confirmare dacă și numai dacă caracteristica acceptă WRITE,
        // în bucăți de cel mult `pachet` octeți.
        val cuRaspuns = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        var index = 0
        while (index < bytes.size) {
            val urmator = minOf(bytes.size, index + pachet)
            scrieCaracteristica(
                g,
                c,
                bytes.copyOfRange(index, urmator),
                cuRaspuns
            )
            index = urmator
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun scrieCaracteristica(
        g: BluetoothGatt,
        c: BluetoothGattCharacteristic,
        valoare: ByteArray,
        cuRaspuns: Boolean
    ) {
        val tipScriere = if (cuRaspuns) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        // Removing stale write confirmations stops a late callback from an earlier write from
        // being taken as the result of this one.
        evenimente.removeIf { it is Eveniment.Scris }
        val pornit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, valoare, tipScriere) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run { c.writeType = tipScriere; c.value = valoare; g.writeCharacteristic(c) }
        }
        // A write that fails to start may follow chunks that were already sent, so part of a frame
        // can have reached the device.
        if (!pornit) throw IOException("Scrierea BLE n-a pornit. Verifică starea bonului înainte de retrimitere.")
        val rezultat = asteapta<Eveniment.Scris>(OPERATIE_MS, "scrierea BLE")
        if (rezultat.cod != BluetoothGatt.GATT_SUCCESS) {
            throw IOException("Casa BLE a refuzat scrierea (cod ${rezultat.cod}).")
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun readByte(timeoutMs: Int): Int {
        // A timeout of 0 or a negative one is raised to 1 ms, so the call never blocks without a
        // limit.
        val rezultat = primite.poll(timeoutMs.toLong().coerceAtLeast(1), TimeUnit.MILLISECONDS)
        // Bytes received before a disconnect are still returned; the error is raised only once the
        // queue is empty and the link is down.
        if (rezultat == null && !conectat) {
            throw IOException("Conexiunea BLE cu casa s-a întrerupt.")
        }
        return rezultat ?: -1
    }

    /**
     * Drops all unread bytes and returns how many there were, for example to discard noise before
     * a new command.
     */
    override fun drain(): Int {
        val n = primite.size
        primite.clear()
        return n
    }

    override fun close() {
        // Clearing `conectat` first makes any concurrent `write` or `readByte` fail quickly.
        // Nulling `gatt` makes a second `close` do nothing.
        conectat = false
        val actual = gatt ?: return
        gatt = null
        // Errors from disconnect and close are ignored, so cleanup still finishes on a connection
        // that is already broken.
        runCatching { actual.disconnect() }
        runCatching { actual.close() }
    }

    @Throws(IOException::class, InterruptedException::class)
    private inline fun <reified T : Eveniment> asteaptaSau(ms: Long): T? {
        val termen = System.currentTimeMillis() + ms
        while (true) {
            val ramas = termen - System.currentTimeMillis()
            if (ramas <= 0) return null
            val event = evenimente.poll(ramas, TimeUnit.MILLISECONDS) ?: return null
            if (event is T) return event
            if (event is Eveniment.Conexiune &&
                event.stare != BluetoothProfile.STATE_CONNECTED &&
                T::class != Eveniment.Conexiune::class
            ) {
                throw IOException("Casa BLE s-a deconectat.")
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private inline fun <reified T : Eveniment> asteapta(ms: Long, ce: String): T {
        // The timeout is reported in whole seconds, so 5_000 ms appears as 5 s.
        return asteaptaSau<T>(ms)
            ?: throw IOException("Casa BLE nu a răspuns la $ce în ${ms / 1000} s.")
    }

    private companion object {
        const val CONECTARE_MS = 15_000L
        const val OPERATIE_MS = 5_000L
        const val PREGATIRE_MS = 10_000L
        const val PAUZA_DUPA_TREZIRE_MS = 2_800L
        const val MTU_DORIT = 512
        const val PAUZA_GATA_MS = 200L
        /**
         * Descriptor written in `activeazaNotificari` so the device starts sending notifications
         * or indications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
