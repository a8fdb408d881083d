/*
 * Drives the fiscal and network result dialogs through their states by changing one mutableStateOf
 * value under a single setContent. Every button's callback is recorded by name in apasate, so the
 * final list checks which buttons each state offers and which callback each one fires. JUnit
 * builds a new instance for each test, so apasate starts empty in both.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.FiscalUiState
import ro.evvarel.pos.NetUiState
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.net.NetError

@RunWith(RobolectricTestRunner::class)
class StareDialogTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second
    private val apasate = mutableListOf<String>()

    @Test fun dialogulCaseiDeMarcat() {
        val stare = mutableStateOf<FiscalUiState>(FiscalUiState.Failed(FiscalError(FiscalError.Kind.DEVICE, "Capac deschis"), Tender.CASH))
        // The three callbacks are recorded as inchide, reia and anuleaza, in that order. Later
        // writes to stare.value recompose this same content.
        rule.setContent { FiscalDialog(stare.value, { apasate += "inchide" }, { apasate += "reia" }, { apasate += "anuleaza" }) }
        rule.onNodeWithText("Capac deschis").assertExists()
        rule.onNodeWithText("REÎNCEARCĂ").performClick()
        rule.onNodeWithText("ANULEAZĂ BON").performClick()
        rule.onNodeWithText("RENUNȚĂ").performClick()
        // O eroare fără reîncercare (sau fără plată de retrimis) oferă doar închiderea.
        stare.value = FiscalUiState.Failed(FiscalError(FiscalError.Kind.NOT_CONFIGURED, "Casa nu e configurată"), Tender.CASH)
        rule.onNodeWithText("REÎNCEARCĂ").assertDoesNotExist()
        rule.onNodeWithText("ANULEAZĂ BON").assertDoesNotExist()
        rule.onNodeWithText("ÎNCHIDE").performClick()
        stare.value = FiscalUiState.Printed("0042")
        rule.onNodeWithText("Numărul bonului: 0042").assertExists()
        rule.onNodeWithText("OK").performClick()
        stare.value = FiscalUiState.Idle
        rule.onNodeWithText("OK").assertDoesNotExist()
        // Trace: REÎNCEARCĂ gives reia and ANULEAZĂ BON gives anuleaza. Then RENUNȚĂ, ÎNCHIDE and
        // OK all call the first callback, which adds three inchide.
        assertEquals(listOf("reia", "anuleaza", "inchide", "inchide", "inchide"), apasate)
    }

    @Test fun dialogulDeRetea() {
        val stare = mutableStateOf<NetUiState>(NetUiState.Paired("Casa 1", "Magazin centru"))
        rule.setContent { NetDialog(stare.value, { apasate += "inchide" }, { apasate += "reia" }) }
        rule.onNodeWithText("Numele casei: Casa 1", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        stare.value = NetUiState.Synced(12, 3)
        // The two counts of Synced(12, 3) are written into one line joined by a middle dot.
        rule.onNodeWithText("12 produse aduse din catalog · 3 bonuri trimise").assertExists()
        stare.value = NetUiState.Failed(NetError(NetError.Kind.NETWORK, "Fără rețea"))
        rule.onNodeWithText("Fără rețea").assertExists()
        rule.onNodeWithText("Reîncearcă").performClick()
        rule.onNodeWithText("Închide").performClick()
        // OK and Închide both reach the close callback, and Reîncearcă is the one that reaches
        // retry.
        assertEquals(listOf("inchide", "reia", "inchide"), apasate)
    }
}
