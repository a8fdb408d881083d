/*
 * Stand-in for CameraX's core classes (androidx.camera.core), which no registry here serves; a
 * camera is a device. Only the members that ui/common/ScanerCamera.kt uses. No camera is found and
 * no frame is ever handed to an analyzer.
 */
package androidx.camera.core

/** Alege camera din spate sau din față. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(0)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

/** Marks code that reads the media image of a frame. */
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

interface ImageInfo {
    val rotationDegrees: Int
}

/** One camera frame; the stand-in never makes one. */
interface ImageProxy : AutoCloseable {
    val image: android.media.Image?
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
}

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
