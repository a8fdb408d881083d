package ro.evvarel.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would: MainActivity on the Android host here (Robolectric), on a tablet
 * screen. Prints the texts on screen and writes a picture of it to target/pornire.png.
 * Run: mvn -q -o test -Dtest=PornireAplicatie
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PornireAplicatie {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun porneste() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val v = rule.activity.window.decorView
        val poza = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(poza))
        File("target/pornire.png").outputStream().use { poza.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/pornire.png (${poza.width}x${poza.height})")
    }
}
