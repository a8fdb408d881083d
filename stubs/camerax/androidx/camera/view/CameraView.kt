/*
 * Stand-in for CameraX's view classes (androidx.camera.view), which no registry here serves; a
 * camera is a device. Only the members that ui/common/ScanerCamera.kt uses: the controller binds
 * to a lifecycle but finds no camera and reports no frames, and the preview stays empty.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

abstract class CameraController internal constructor(protected val context: Context) {
    companion object {
        const val IMAGE_ANALYSIS = 2
    }

    /** Gata imediat: nu e nicio cameră de pornit. */
    val initializationFuture: ListenableFuture<Void> = ResolvableFuture.create<Void>().apply { set(null) }
    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var enabledUseCases = 0
    private var analyzer: ImageAnalysis.Analyzer? = null
    private var torch = false

    fun setEnabledUseCases(useCases: Int) { enabledUseCases = useCases }

    /** The analyzer is kept, but no frame ever reaches it. */
    fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { this.analyzer = analyzer }

    fun clearImageAnalysisAnalyzer() { analyzer = null }

    fun hasCamera(selector: CameraSelector): Boolean = false

    fun enableTorch(on: Boolean) { torch = on }
}

class LifecycleCameraController(context: Context) : CameraController(context) {
    private var lifecycleOwner: LifecycleOwner? = null

    fun bindToLifecycle(owner: LifecycleOwner) { lifecycleOwner = owner }

    fun unbind() { lifecycleOwner = null }
}

/** Previzualizarea camerei: rămâne goală. */
class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType = ScaleType.FILL_CENTER
    var controller: CameraController? = null
}
