/*
 * Scans pairing QR codes with the Google Play Services code scanner and reports the raw text
 * through callbacks. isAvailable lets callers check for Play Services before scanning. A cancelled
 * scan calls neither callback.
 */
package ro.evvarel.pos.net

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Scanare QR a codului de împerechere prin scanerul Google ML Kit
 * (necesită Google Play Services).
 */
object QrScanner {

    /**
     * Uses the application context and treats only a SUCCESS status as available; any other status
     * returns false.
     */
    fun isAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.applicationContext) ==
            ConnectionResult.SUCCESS

    fun scan(context: Context, onResult: (String) -> Unit, onError: (String) -> Unit) {
        // Limiting the scanner to QR format keeps other barcode kinds out, and auto-zoom lets it
        // zoom in on distant codes.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        // runCatching covers errors thrown while the client is created or the scan starts;
        // failures after that arrive through the failure listener.
        runCatching {
            GmsBarcodeScanning.getClient(context, options)
                .startScan()
                .addOnSuccessListener { barcode ->
                    val raw = barcode.rawValue
                    // A null or blank raw value goes to onError, so onResult only receives
                    // non-blank text.
                    if (raw.isNullOrBlank()) onError("Codul scanat e gol.") else onResult(raw)
                }.addOnCanceledListener {
                    // anularea nu e tratată ca eroare
                }.addOnFailureListener { onError(it.message ?: "Scanarea a eșuat.") }
        }.onFailure { onError(it.message ?: "Scanerul nu e disponibil pe acest dispozitiv.") }
    }
}
