/*
 * Single Compose activity: on creation it picks the orientation from screen size, draws
 * edge-to-edge and shows PosApp, and every key event goes through TastaturaFizica first.
 */
package ro.evvarel.pos

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ro.evvarel.pos.ui.common.TastaturaFizica

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolve orientation once at launch: sensor landscape on tablets,
        // sensor portrait on phones.
        requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        enableEdgeToEdge()
        setContent { PosApp() }
    }

    /**
     * When proceseaza returns true the event counts as consumed and the default dispatch never
     * runs; only false falls through to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        TastaturaFizica.proceseaza(event) || super.dispatchKeyEvent(event)
}
