/*
 * Wrapper that can be invoked like the other layout content classes and renders ButonScanerCamera
 * for the given camera state.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.runtime.Composable
import ro.evvarel.pos.ui.common.ButonScanerCamera
import ro.evvarel.pos.ui.common.ScanerCameraState

internal class ScannerButtonContent(private val camera: ScanerCameraState) {
    @Composable
    operator fun invoke() {
        ButonScanerCamera(camera)
    }
}
