/*
 * Checks that the camera scan button and panel, which share one state from rememberScanerCamera,
 * open and close together. The first test grants the camera feature and permission and starts ML
 * Kit initialisation before composing. The second composes without any of these, and the button is
 * then absent.
 */
package ro.evvarel.pos.ui.common

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.google.mlkit.common.internal.MlKitInitProvider
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanerCameraTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second

    private fun panou() = rule.setContent {
        // One state object drives both the button and the panel, so opening from the button shows
        // the panel.
        val stare = rememberScanerCamera()
        Column {
            ButonScanerCamera(stare)
            PanouScanerCamera(stare, onCod = { true })
        }
    }

    @Test fun panoulSeDeschideSiSeInchidePeCameraInlocuitoare() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Without FEATURE_CAMERA_ANY the button is not shown, as the second test checks.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pe un aparat ML Kit pornește din providerul din manifest; Robolectric nu-l pornește singur.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "ro.evvarel.pos.mlkitinitprovider")
        panou()
        rule.onNodeWithContentDescription("Scanează cu camera").performClick()
        // The torch button's description switches from Aprinde to Stinge when it is toggled.
        rule.onNodeWithContentDescription("Aprinde lanterna").performClick()
        rule.onNodeWithContentDescription("Stinge lanterna").assertExists()
        // Butonul de sus și cel de pe panou închid amândouă camera; aici, cel de pe panou.
        val inchide = rule.onAllNodesWithContentDescription("Închide camera")
        assertEquals(2, inchide.fetchSemanticsNodes().size)
        inchide[1].performClick()
        // Closing removes the torch control and brings back the scan button.
        rule.onNodeWithContentDescription("Stinge lanterna").assertDoesNotExist()
        rule.onNodeWithContentDescription("Scanează cu camera").assertExists()
    }

    @Test fun faraCameraNuApareButonul() {
        panou()
        rule.onNodeWithContentDescription("Scanează cu camera").assertDoesNotExist()
    }
}
