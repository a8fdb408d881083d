/*
 * Covers licence activation, token verification and key formatting. The first test runs
 * LicenseViewModel against a local LicenseServer that refuses activation, and follows the UI state
 * until a message arrives. The other two call LicenseToken and LicenseKey directly.
 */
package ro.evvarel.pos.license

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.evvarel.pos.stubs.LicenseServer
import ro.evvarel.pos.stubs.StandInKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    @Test fun activationRefusedByTheServerLeavesTheLicenceInactive() {
        // This is installed before the view model is created, so it is in place for whatever the
        // view model does from the start.
        StandInKeyStoreProvider.instaleaza()
        LicenseServer().use { server ->
            val vm = LicenseViewModel(ApplicationProvider.getApplicationContext<Application>())
            var ui = LicenseUi()
            // Every emitted state is copied into ui. The collector runs in viewModelScope, so it
            // advances only when the main looper is idled.
            vm.viewModelScope.launch { vm.stare.collect { ui = it } }
            vm.activeaza("abc-1234-5678-90ab", server.adresa)
            val limita = System.currentTimeMillis() + 15_000
            // The loop polls for up to 15 seconds. Idling runs main-thread work posted by the view
            // model, and the sleep gives background work time.
            while (ui.mesaj == null && System.currentTimeMillis() < limita) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // The server's refusal text reaches the UI unchanged, and the licence stays
            // NEACTIVATA, not busy and unable to sell.
            assertEquals(LicenseServer.MESAJ, ui.mesaj)
            assertEquals(LicenseStage.NEACTIVATA, ui.faza)
            assertFalse(ui.ocupat)
            assertFalse(ui.poateVinde)
            assertEquals(server.adresa, ui.serverUrl)
            // The fingerprint is 64 characters long.
            assertEquals(64, ui.amprenta.length)
        }
    }

    @Test fun tokenRejectsForeignSignatureAndMalformedText() {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = b64.encodeToString("""{"lic":"ABC-1234-5678-90AB","dev":"x","iat":1,"exp":2}""".toByteArray())
        // A freshly generated 256-bit EC key gives a well-formed ECDSA signature that verification
        // must still refuse.
        val strain = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val semn = Signature.getInstance("SHA256withECDSA").run {
            initSign(strain.private); update(payload.toByteArray()); sign()
        }
        // A token is the prefix L1, the payload and the signature joined by dots, each part
        // base64url without padding.
        assertNull(LicenseToken.verificaSiCiteste("L1.$payload.${b64.encodeToString(semn)}"))
        // Empty text, a missing signature, the prefix L2 and parts that are not base64url each
        // give null rather than an exception.
        for (rau in listOf("", "L1.$payload", "L2.$payload.${b64.encodeToString(semn)}", "L1.!!.??")) {
            assertNull(rau, LicenseToken.verificaSiCiteste(rau))
        }
    }

    @Test fun keyFormat() {
        // Case and separators are ignored, and a full key comes back as four dash-joined groups.
        // DEMO keys keep four leading letters where others keep three.
        assertEquals("ABC-1234-5678-90AB", LicenseKey.normalizeaza("abc-1234 5678 90ab"))
        assertEquals("DEMO-1234-5678-90AB", LicenseKey.normalizeaza("demo123456789 0ab"))
        // A key one character short gives an empty string.
        assertEquals("", LicenseKey.normalizeaza("ABC-1234-5678-90A"))
        // Partial input is grouped the same way as far as it goes.
        assertEquals("ABC-1234-5", LicenseKey.formateazaPartial("abc12345"))
        assertEquals("DEM", LicenseKey.formateazaPartial("dem"))
        assertTrue(LicenseKey.eDemo("demo-1"))
        assertFalse(LicenseKey.eCompleta("ABC-1234"))
    }
}
