/*
 * Checks the field that brings up an on-screen key pad, and the handling of physical keys by
 * TastaturaFizica. The first test taps the pad and traces every value passed to the change
 * callback. The second composes a PosSearchBar and feeds synthetic KeyEvents straight to
 * TastaturaFizica.proceseaza. A run of keys ending in Enter reaches onSearch as one code. Keys
 * without Enter reach the field only after the main looper is advanced. The events come from
 * tasta, which tags them with the scaner device unless a test passes another.
 */
package ro.evvarel.pos.ui.common

import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TastaturaTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second

    @Test fun campulCuTastaturaPeEcran() {
        val valori = mutableListOf<String>()
        var gata = 0
        // maxLength = 3 caps the text, and onDone counts presses of Gata.
        rule.setContent { CampCuTastatura("", { valori += it }, "Cod", maxLength = 3, onDone = { gata++ }) }
        rule.onNodeWithContentDescription("Deschide tastatura").performClick()
        for (t in listOf("1", "2", "A", "B")) rule.onNodeWithText(t).performClick()
        // Peste maxLength caracterul tastat la capăt se pierde.
        rule.onNodeWithContentDescription("Șterge").performClick()
        rule.onNodeWithText("Gata").performClick()
        // Trace: 1 gives "1" and 2 gives "12". A gives "12A". B would make four characters, so the
        // unchanged "12A" is reported again. Șterge then drops the last character, giving "12".
        assertEquals(listOf("1", "12", "12A", "12A", "12"), valori)
        assertEquals(1, gata)
        // Gata closes the pad, so the pad has to be opened again before Golește.
        rule.onNodeWithText("Gata").assertDoesNotExist()
        rule.onNodeWithContentDescription("Deschide tastatura").performClick()
        rule.onNodeWithContentDescription("Golește").performClick()
        assertEquals("", valori.last())
    }

    /**
     * The input device given to every event that tasta builds, unless a test passes another.
     */
    private val scaner = ShadowInputDevice.makeInputDeviceNamed("scaner")

    /**
     * Builds a KeyEvent with the given action, key code and meta state, device id 1 and keyboard
     * source. The Robolectric shadow then attaches dispozitiv, so getDevice() returns it, or null
     * in the no-device case.
     */
    private fun tasta(cod: Int, actiune: Int = KeyEvent.ACTION_DOWN, dispozitiv: InputDevice? = scaner, meta: Int = 0) =
        KeyEvent(0, 0, actiune, cod, 0, meta, 1, 0, 0, InputDevice.SOURCE_KEYBOARD).also {
            Shadow.extract<ShadowInputEvent>(it).setDevice(dispozitiv)
        }

    @Test fun scanerulDeCoduriSiTastaturaFizica() {
        val cautari = mutableListOf<String>()
        val texte = mutableListOf<String>()
        rule.setContent {
            var text by remember { mutableStateOf("") }
            PosSearchBar("Caută produs", initialText = text, onTextChange = { text = it; texte += it }, onSearch = { cautari += it })
        }
        // runOnIdle runs the block on the UI thread once Compose is idle, so the processor updates
        // the composed search bar directly.
        rule.runOnIdle {
            // O tastă fără dispozitiv fizic trece mai departe, neconsumată.
            assertFalse(TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_7, dispozitiv = null)))
            // Scanerul: cifrele, apoi Enter → codul întreg merge la căutare.
            for (c in listOf(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_4)) {
                assertTrue(TastaturaFizica.proceseaza(tasta(c)))
                // ACTION_UP follows each press as on a real key. Only the ACTION_DOWN results are
                // asserted.
                TastaturaFizica.proceseaza(tasta(c, KeyEvent.ACTION_UP))
            }
            TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_ENTER))
        }
        rule.onNodeWithText("594").assertExists()
        assertEquals(listOf("594"), cautari)
        // Text tastat fără Enter: ajunge în câmp după pauză.
        rule.runOnIdle {
            TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_A))
            // Advancing the main looper by 150 ms lets the pending letter reach the field without
            // an Enter.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        }
        rule.onNodeWithText("594a").assertExists()
        assertEquals("594a", texte.last())
        // cautari still holds only 594, so the lone letter did not start a search.
        assertEquals(listOf("594"), cautari)
        // A scanner that presses Shift before a capital letter still sends the whole code.
        rule.runOnIdle {
            TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_7))
            TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_SHIFT_LEFT, meta = KeyEvent.META_SHIFT_ON))
            TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_B, meta = KeyEvent.META_SHIFT_ON))
            TastaturaFizica.proceseaza(tasta(KeyEvent.KEYCODE_ENTER))
        }
        // The second code is 7B. The Shift key event adds no character of its own, and its meta
        // state makes B a capital.
        assertEquals(listOf("594", "7B"), cautari)
    }
}
