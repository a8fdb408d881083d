/*
 * Checks password entry in PasswordDialog and in LockScreen, where a callback supplied by the test
 * does the check. A wrong password must show Parolă greșită. and keep the caller from going on;
 * typing again hides the message.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.OperatorPos

@RunWith(RobolectricTestRunner::class)
class PasswordLockTest {
    private val reguli = reguliCompose()
    @get:Rule val chain = reguli.first
    private val rule = reguli.second

    @Test fun parolaGresitaApoiCorecta() {
        var reusit = 0
        rule.setContent {
            PasswordDialog("Setări", "Introdu parola.", { it == "1234" }, { reusit++ }, {})
        }
        // With an empty field the unlock button is disabled.
        rule.onNodeWithText("Deblochează").assertIsNotEnabled()
        rule.onNodeWithText("Parolă").performTextInput("9999")
        rule.onNodeWithText("Deblochează").performClick()
        rule.onNodeWithText("Parolă greșită.").assertExists()
        assertEquals(0, reusit)
        // performTextInput appends to the current text, so the check passing on 1234 shows the
        // field was emptied after the wrong attempt.
        rule.onNodeWithText("Parolă").performTextInput("1234")
        rule.onNodeWithText("Parolă greșită.").assertDoesNotExist()
        rule.onNodeWithText("Deblochează").performClick()
        assertEquals(1, reusit)
    }

    @Test fun ecranulDeBlocareAlegeOperatorulSiRefuzaParolaGresita() {
        val intrari = mutableListOf<Pair<String, String>>()
        rule.setContent {
            LockScreen(
                operatori = listOf(OperatorPos("Ana"), OperatorPos("Dan", "sare\$hash")),
                withMaster = true,
                onLogin = { op, p -> intrari += op to p; op == "Ana" || p == "42" },
            )
        }
        // Ana nu are parolă: intră direct.
        rule.onNodeWithText("Intră").performClick()
        // onLogin receives the operator name and the password; the pair recorded for Ana has an
        // empty password.
        assertEquals("Ana" to "", intrari.last())
        // Dan are parolă: una greșită e refuzată.
        rule.onNodeWithText("Ana").performClick()
        rule.onNodeWithText("Dan").performClick()
        // Dan's OperatorPos has a second value, and for him Intră stays disabled until a password
        // is typed.
        rule.onNodeWithText("Intră").assertIsNotEnabled()
        rule.onNodeWithText("Parolă").performTextInput("7")
        rule.onNodeWithText("Intră").performClick()
        rule.onNodeWithText("Parolă greșită.").assertExists()
        // As in the dialog, 42 is checked on its own, so the rejected 7 was cleared.
        rule.onNodeWithText("Parolă").performTextInput("42")
        rule.onNodeWithText("Intră").performClick()
        assertEquals("Dan" to "42", intrari.last())
        rule.onNodeWithText("Parolă greșită.").assertDoesNotExist()
    }
}
