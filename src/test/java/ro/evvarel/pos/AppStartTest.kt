/*
 * Drives MainActivity under Robolectric on a landscape tablet screen through the Compose test
 * rule. The rule launches a new activity for each test. Two tests go past the splash into the
 * activation screen and send requests to a local LicenseServer. Those tests expect the server's
 * refusal message to appear while the activation screen stays shown. The third test reaches into
 * the activity's PosViewModel to check that an idle operator is logged out. The compose clock is
 * virtual, so tests that need wall-clock time also sleep the thread.
 */
package ro.evvarel.pos

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import ro.evvarel.pos.config.OperatorPos
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.evvarel.pos.stubs.LicenseServer
import ro.evvarel.pos.stubs.StandInKeyStoreProvider

/** MainActivity as it starts: the splash, then the licence gate, which the licence stand-in refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppStartTest {
    /**
     * Runs in the constructor because Kotlin runs init blocks and property initializers in
     * declaration order. The provider is therefore installed for each test instance before the
     * rule below exists and launches the activity.
     */
    init { StandInKeyStoreProvider.instaleaza() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun splashThenActivationScreenRefusedByTheLicenceServer() {
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        // Advances only the test clock, by 2000 ms, which the next assertion expects to be enough
        // to end the splash.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
        rule.onNodeWithText("Activează aplicația").assertExists()

        // An empty or malformed key is refused before anything is sent.
        rule.onNodeWithText("Activează").assertIsNotEnabled()
        // "ABC-12" is the malformed case: with this text in the field the button must stay
        // disabled.
        rule.onNodeWithText("Cheia licenței").performTextInput("ABC-12")
        rule.onNodeWithText("Activează").assertIsNotEnabled()

        // use closes the server when the block ends, even when an assertion inside it fails.
        LicenseServer().use { server ->
            rule.onNodeWithText("Detalii tehnice").performClick()
            // The server address field is only found after the technical details panel has been
            // opened by the click above.
            rule.onNodeWithText("Adresa serverului").performTextReplacement(server.adresa)
            // The field is located by its current text, "ABC-12". The replacement key has 15
            // characters: three letters and twelve digits.
            rule.onNodeWithText("ABC-12").performTextReplacement("ABC123456789012")
            rule.onNodeWithText("Activează").assertIsEnabled().performClick()
            // Polls in real time for up to 15 s, since the licence reply arrives asynchronously.
            rule.waitUntil(15_000) {
                rule.onAllNodes(androidx.compose.ui.test.hasText(LicenseServer.MESAJ)).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Still behind the gate.
        rule.onNodeWithText("Activează aplicația").assertExists()
    }

    @Test fun trialRequestedFromTheActivationScreenIsRefused() = LicenseServer().use { server ->
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Detalii tehnice").performClick()
        rule.onNodeWithText("Adresa serverului").performTextReplacement(server.adresa)
        rule.onNodeWithText("Verifică cheia").performClick()
        rule.waitUntil(15_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText(LicenseServer.MESAJ)).fetchSemanticsNodes().isNotEmpty()
        }
        // cereri records the request paths. Exactly one path means checking with an empty key
        // sends only this request.
        assertEquals(listOf("/api/demo.php"), server.cereri)
        rule.onNodeWithText("Activează aplicația").assertExists()
        // Makes the expression-bodied test return Unit, as JUnit 4 only runs void methods.
        Unit
    }

    @Test fun operatorIsLoggedOutAfterTheSetInactivity() {
        // This is the same view model instance the activity uses, taken from the activity's
        // ViewModelProvider.
        val vm = ViewModelProvider(rule.activity)[PosViewModel::class.java]
        vm.updateConfig { it.copy(operatori = listOf(OperatorPos("Ion")), blocareAutomataMinute = 1) }
        // The deadline is 8 s of real time, measured in nanoseconds.
        val limita = System.nanoTime() + 8_000_000_000L
        // The config change lands asynchronously. Each pass idles the main looper and sleeps 10 ms
        // until the lock reports itself active.
        while (!vm.config.value.blocareAutomataActiva && System.nanoTime() < limita) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        // An operator created without a password logs in with an empty one.
        assertTrue(vm.login("Ion", ""))
        rule.waitForIdle()
        // The lock counts wall-clock minutes since the last touch and looks every 15 s.
        rule.mainClock.advanceTimeBy(30_000)
        // After 30 s of virtual time the operator is still in, because almost no wall-clock time
        // has passed.
        assertEquals("Ion", vm.ui.value.operator)
        // Real sleep pushes wall-clock time past the 1-minute limit. The 15 s clock advance below
        // then lets the next check run.
        Thread.sleep(61_000)
        rule.mainClock.advanceTimeBy(15_000)
        rule.waitForIdle()
        assertNull(vm.ui.value.operator)
    }
}
