/*
 * Shows a camera barcode scanner in Compose. A state holder tracks whether the scanner is open and
 * routes every opening through a camera-permission check. A toggle button flips that state, and a
 * panel animates in while it is open. The panel's viewfinder binds a CameraX controller to the
 * lifecycle and sends each analysis frame to an ML Kit barcode client. It keeps only codes whose
 * centre falls in the visible preview, throttles repeats, then passes the code to onCod and shows
 * sound, haptic and pill feedback.
 */
package ro.evvarel.pos.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.delay
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

// Acelasi cod e ignorat cat timp nu a trecut pauza lui; orice cod, cat timp
// nu a trecut pauza dintre coduri.
private const val PAUZA_ACELASI_COD_MS = 2000L
/**
 * Both pauses are measured from the last accepted code. Examples: the same code seen again at 1500
 * ms is dropped by the 2000 ms rule; a different code at 500 ms is dropped by this rule; a
 * different code at 800 ms is accepted.
 */
private const val PAUZA_INTRE_CODURI_MS = 700L

/**
 * Must stay non-empty, because the scanner options take its first element separately and first()
 * throws on an empty array.
 */
private val FORMATE = intArrayOf(
    Barcode.FORMAT_EAN_13,
    Barcode.FORMAT_EAN_8,
    Barcode.FORMAT_UPC_A,
    Barcode.FORMAT_UPC_E,
    Barcode.FORMAT_CODE_128,
    Barcode.FORMAT_CODE_39,
    Barcode.FORMAT_ITF,
    Barcode.FORMAT_QR_CODE,
)

/**
 * Starea scanerului de coduri cu camera (ML Kit).
 */
class ScanerCameraState internal constructor(
    deschis: Boolean,
    /** False cand dispozitivul nu are camera. */
    val disponibil: Boolean,
) {
    // Backed by Compose state so the button, panel and effects recompose when it changes; the
    // internal setter leaves comuta and inchide as the outside ways to change it.
    var deschis by mutableStateOf(deschis)
        internal set

    // Closing is immediate, but opening never sets deschis directly: it goes through
    // cerePermisiunea, which may show the system permission dialog. When disponibil is false,
    // opening does nothing.
    fun comuta() {
        if (deschis) {
            deschis = false
        } else if (disponibil) {
            cerePermisiunea()
        }
    }

    fun inchide() {
        deschis = false
    }

    // Assigned by rememberScanerCamera on every composition, so comuta must not be used to open
    // the scanner before that composable has run, or the lateinit access throws.
    internal lateinit var cerePermisiunea: () -> Unit
}

/**
 * - deschisInitial: true — scanerul se deschide singur o singura data, la
 *   prima compunere in care camera e disponibila.
 */
@Composable
fun rememberScanerCamera(
    deschisInitial: Boolean = false,
): ScanerCameraState {
    val context = LocalContext.current
    // Starea deschis supravietuieste recrearii; la revenire panoul se
    // redeschide direct doar daca permisiunea e deja data.
    var deschisSalvat by rememberSaveable { mutableStateOf(false) }
    // Saved across recreation, so the automatic opening happens at most once even if the user
    // closes the scanner and the activity is recreated.
    var pornitAutomat by rememberSaveable { mutableStateOf(false) }
    // Created once per composition; it restores as open only when it was saved open and permission
    // is still granted, so a restore never launches the permission dialog by itself.
    val stare = remember {
        ScanerCameraState(
            deschis = deschisSalvat && arePermisiune(context),
            disponibil = context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
        )
    }
    // A denial leaves deschis false; nothing else reacts to it.
    val cereCamera =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permis ->
            if (permis) stare.deschis = true
        }
    // Reassigned on each composition so the lambda always uses the current context and launcher.
    stare.cerePermisiunea = {
        if (arePermisiune(context)) {
            stare.deschis = true
        } else {
            cereCamera.launch(Manifest.permission.CAMERA)
        }
    }
    // Copies every change of deschis into the saveable flag that the remember block above reads
    // after recreation.
    LaunchedEffect(stare.deschis) {
        deschisSalvat = stare.deschis
    }
    // If the state was restored already open, this only marks pornitAutomat. Without a camera,
    // nothing is marked, and because disponibil never changes, nothing opens.
    LaunchedEffect(deschisInitial) {
        if (deschisInitial && !pornitAutomat && stare.disponibil) {
            pornitAutomat = true
            if (!stare.deschis) stare.cerePermisiunea()
        }
    }
    return stare
}

/**
 * Checked on each request rather than cached, since the user can revoke the permission while the
 * app is in the background.
 */
private fun arePermisiune(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/** Buton compact care comuta scanerul cu camera. */
@Composable
fun ButonScanerCamera(
    stare: ScanerCameraState,
    modifier: Modifier = Modifier,
) {
    // Without a camera the button takes no space at all.
    if (!stare.disponibil) return

    // Both the background and content colours switch with deschis, so the button shows the open
    // state.
    Surface(
        onClick = stare::comuta,
        modifier = modifier.size(46.dp),
        shape = FormaButon,
        color = if (stare.deschis) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        contentColor = if (stare.deschis) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.QrCodeScanner,
                contentDescription =
                if (stare.deschis) "Închide camera" else "Scanează cu camera",
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * Panoul cu previzualizarea camerei, vizibil cat timp scanerul e deschis:
 *  - [inaltime] e fixa (default 170.dp).
 *  - [onCod] primește codul citit și returnează dacă a fost adăugat
 *    (feedback-ul ✓/✕ de pe panou).
 */
@Composable
fun PanouScanerCamera(
    stare: ScanerCameraState,
    onCod: (String) -> Boolean,
    modifier: Modifier = Modifier,
    inaltime: Dp = 170.dp,
) = AnimatedVisibility(
    visible = stare.deschis,
    modifier = modifier,
    enter = expandVertically(),
    exit = shrinkVertically(),
) {
    // The fixed height and the rounded clip keep the camera preview inside the panel. VizorCamera
    // leaves composition after the exit animation, so its onDispose unbinds the camera each time
    // the scanner closes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .height(inaltime)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black),
    ) { VizorCamera(onCod, stare::inchide) }
}

/**
 * Ultimul cod citit, afișat ca pastilă de confirmare (adăugat sau
 * necunoscut în catalog).
 */
private sealed class Ultimul {
    /**
     * These are data classes, and the state uses structural equality. Assigning an equal value,
     * meaning the same code with the same outcome, does not restart the 2500 ms hide timer below.
     */
    data class Adaugat(val cod: String) : Ultimul()
    data class Negasit(val cod: String) : Ultimul()
}

/**
 * Needed for imageProxy.image, which is marked experimental in CameraX.
 */
@OptIn(ExperimentalGetImage::class)
@Composable
private fun VizorCamera(
    onCod: (String) -> Boolean,
    onInchide: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val feedback = LocalHapticFeedback.current
    val colors = LocalPosStatusColors.current
    // Analizorul e creat o singura data per panou; citeste mereu ultimul onCod.
    val onCodActual by rememberUpdatedState(onCod)

    var lanterna by remember { mutableStateOf(false) }
    var ultimul by remember { mutableStateOf<Ultimul?>(null) }
    // Marimea previzualizarii, pentru a afla zona vizibila din cadru.
    var latimeVedere by remember { mutableStateOf(0) }
    // Updated on the main thread by the PreviewView layout listener and read by the analyzer,
    // which also runs on the main executor.
    var inaltimeVedere by remember { mutableStateOf(0) }
    // Ton scurt la lectura; null daca ToneGenerator nu poate fi creat,
    // caz in care ramane doar feedback-ul vizual si haptic.
    val ton = remember {
        // The ToneGenerator constructor can throw, for example when no audio resource is free; 70
        // is the volume on its 0–100 scale.
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70) }.getOrNull()
    }
    // Created once per viewfinder and closed in onDispose; restricting the formats limits
    // detection to the listed types.
    val scaner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    FORMATE.first(),
                    *FORMATE.drop(1).toIntArray(),
                )
                .build()
        )
    }
    // Image analysis is the use case that feeds frames to the analyzer set in the effect below.
    val controller = remember {
        LifecycleCameraController(context).apply {
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        }
    }

    // Keyed on the lifecycle owner. lastCod and lastTime live inside the effect, so throttling
    // starts fresh whenever the effect restarts.
    DisposableEffect(owner) {
        val executor = ContextCompat.getMainExecutor(context)
        // With lastTime at 0, the first code always passes, since the current time is far beyond
        // both pauses.
        var lastCod = ""
        var lastTime = 0L

        controller.setImageAnalysisAnalyzer(executor) { imageProxy ->
            val media = imageProxy.image ?: run {
                // Each frame must be closed, or the analyzer receives no further frames.
                imageProxy.close()
                return@setImageAnalysisAnalyzer
            }
            val rotatie = imageProxy.imageInfo.rotationDegrees
            // For a rotation of 90 or 270 the sides are swapped to match the upright image whose
            // coordinates ML Kit uses, e.g. 640x480 at rotation 90 becomes 480x640.
            val (imageW, imageH) = if (rotatie % 180 == 0) {
                imageProxy.width to imageProxy.height
            } else {
                imageProxy.height to imageProxy.width
            }
            // Processing is asynchronous; the image is closed in the completion listener, so it is
            // released after both success and failure.
            scaner.process(InputImage.fromMediaImage(media, rotatie))
                .addOnSuccessListener(executor) { barcodes ->
                    // Primul cod nevid al carui centru cade in zona vizibila a
                    // previzualizarii; codurile din afara ei sunt ignorate.
                    val zona = zonaVizibila(imageW, imageH, latimeVedere, inaltimeVedere)
                    // A code whose bounding box is missing, or read before the preview size is
                    // known, is still accepted; only a known box centred outside the zone is
                    // dropped.
                    val barcode = barcodes.firstOrNull { b ->
                        b.rawValue?.isNotBlank() == true &&
                            (b.boundingBox == null || zona == null ||
                                zona.contains(b.boundingBox!!.centerX(), b.boundingBox!!.centerY()))
                    } ?: return@addOnSuccessListener
                    val cod = barcode.rawValue?.trim() ?: return@addOnSuccessListener
                    val acum = System.currentTimeMillis()
                    // Same code within 2000 ms of the last accepted one: ignored.
                    if (cod == lastCod && acum - lastTime < PAUZA_ACELASI_COD_MS) return@addOnSuccessListener
                    // Applies to any code, including the same one, so two different codes are
                    // never accepted less than 700 ms apart.
                    if (acum - lastTime < PAUZA_INTRE_CODURI_MS) return@addOnSuccessListener
                    lastCod = cod
                    lastTime = acum
                    // Runs on the main executor; its return value picks the tone and the pill, not
                    // whether the throttle is updated, which has already happened.
                    val adaugat = onCodActual(cod)
                    ultimul = if (adaugat) Ultimul.Adaugat(cod) else Ultimul.Negasit(cod)
                    // Ton scurt la cod adaugat, ton grav la cod necunoscut.
                    if (adaugat) {
                        ton?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                    } else {
                        ton?.startTone(ToneGenerator.TONE_PROP_NACK, 250)
                    }
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                .addOnCompleteListener(executor) { imageProxy.close() }
        }

        // Camera din spate, daca exista; altfel cea frontala.
        controller.initializationFuture.addListener(
            {
                // Chosen in the initialization listener, because hasCamera can only answer once
                // the controller is initialized.
                controller.cameraSelector =
                    if (controller.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                        CameraSelector.DEFAULT_BACK_CAMERA
                    } else {
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    }
            },
            executor,
        )
        // The camera runs only while the owner's lifecycle allows it; the controller starts and
        // stops with it.
        controller.bindToLifecycle(owner)

        // The torch is turned off first, and the analyzer is cleared before unbinding; the scanner
        // client and the tone are released last.
        onDispose {
            controller.enableTorch(false)
            controller.clearImageAnalysisAnalyzer()
            controller.unbind()
            scaner.close()
            ton?.release()
        }
    }

    // Codul abia citit dispare de pe panou peste o clipă (anulează reset-ul
    // anterior la fiecare cod nou).
    LaunchedEffect(ultimul) {
        if (ultimul != null) {
            // A new value of ultimul cancels this coroutine and starts another, so the 2500 ms
            // always counts from the latest change.
            delay(2500)
            ultimul = null
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                PreviewView(ctx).apply {
                    // FILL_CENTER: se vede portiunea centrala a cadrului,
                    // aceeasi pe care o calculeaza zonaVizibila.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    this.controller = controller
                    // Until the first layout both sizes are 0, and zonaVizibila then returns null,
                    // so no code is filtered out by position.
                    addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        latimeVedere = v.width
                        inaltimeVedere = v.height
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Linie de scanare centrată.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.8f)
                .height(2.dp)
                .background(Color(0xCCFF3B30)),
        )
        // Lanternă + închidere, în colțul din dreapta sus.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp),
        ) {
            // The local flag is flipped and then requested from the controller; the actual torch
            // state is not read back.
            ButonPeImagine(
                onClick = {
                    lanterna = !lanterna
                    controller.enableTorch(lanterna)
                },
            ) {
                Icon(
                    if (lanterna) {
                        Icons.Default.FlashlightOn
                    } else {
                        Icons.Default.FlashlightOff
                    },
                    contentDescription =
                    if (lanterna) "Stinge lanterna" else "Aprinde lanterna",
                )
            }
            ButonPeImagine(onClick = onInchide) {
                Icon(Icons.Default.Close, contentDescription = "Închide camera")
            }
        }
        // Pastila de confirmare: culoarea de succes (cod adăugat) sau de
        // eroare (cod necunoscut în catalog), deasupra marginii de jos.
        ultimul?.let { citit ->
            val (culoare, mesaj) = when (citit) {
                is Ultimul.Adaugat -> colors.success to "✓ ${citit.cod}"
                is Ultimul.Negasit ->
                    MaterialTheme.colorScheme.error to "${citit.cod} nu e în catalog"
            }
            // The very large corner radius turns the surface into a pill whatever its size; the
            // text is cut to one line with an ellipsis.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp),
                shape = RoundedCornerShape(999.dp),
                color = culoare.copy(alpha = 0.92f),
                contentColor = Color.White,
            ) {
                Text(
                    text = mesaj,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Dreptunghiul (in coordonatele imaginii) care corespunde zonei vizibile din
 * previzualizare cu FILL_CENTER. NULL pana cunoastem marimea previzualizarii
 * sau cand dimensiunile lipsesc.
 */
private fun zonaVizibila(latimeImagine: Int, inaltimeImagine: Int, latimeVedere: Int, inaltimeVedere: Int): Rect? {
    // Any size of zero or less means the zone is unknown, and the caller then accepts every
    // position.
    if (latimeImagine <= 0 || inaltimeImagine <= 0 || latimeVedere <= 0 || inaltimeVedere <= 0) return null
    val raport = latimeVedere.toFloat() / inaltimeVedere
    // Example with a taller image: image 480x640, view 1080x400, ratio 2.7; 0.75 < 2.7, so height
    // = 177, top = (640-177)/2 = 231, giving Rect(0, 231, 480, 408).
    return if (latimeImagine.toFloat() / inaltimeImagine < raport) {
        // Imaginea e mai inalta decat previzualizarea: se taie sus si jos.
        val inaltime = (latimeImagine / raport).toInt()
        val sus = (inaltimeImagine - inaltime) / 2
        Rect(0, sus, latimeImagine, inaltime + sus)
    } else {
        // Imaginea e mai lata decat previzualizarea: se taie stanga si dreapta.
        val latime = (inaltimeImagine * raport).toInt()
        val stanga = (latimeImagine - latime) / 2
        Rect(stanga, 0, latime + stanga, inaltimeImagine)
    }
}

/** Buton rotund semitransparent peste imaginea camerei. */
@Composable
private fun ButonPeImagine(
    onClick: () -> Unit,
    continut: @Composable () -> Unit,
) = Surface(
    modifier = Modifier.padding(2.dp).size(40.dp),
    shape = CircleShape,
    color = Color(0x66000000),
    contentColor = Color.White,
) {
    // The IconButton supplies the click handling and ripple, while the surrounding Surface
    // supplies the dark round background.
    IconButton(onClick = onClick) { continut() }
}
