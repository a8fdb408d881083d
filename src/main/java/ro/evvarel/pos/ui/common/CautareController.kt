package ro.evvarel.pos.ui.common

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CautareController — gestionează toggle-ul „tastatură cerută explicit” vs „focus
 * pentru scaner” vs „lăsat pe ce cere părintele”. Permite ca oprirea scanerării
 * să nu ascundă tastatura pe care utilizatorul a deschis-o intenționat ca să caute.
 */
class CautareController(
    val focusRequester: FocusRequester,
    private val view: View,
    private val scope: CoroutineScope,
) {
    /** Compose SoftwareKeyboardController — opțional, pentru a-l ascunde/arăta direct. */
    internal var tastaturaCompose: SoftwareKeyboardController? = null

    /**
     * Compose state, so UI that reads it recomposes when it changes. Only this class can set it.
     */
    internal var tastaturaCeruta by mutableStateOf(false)
        private set

    /**
     * Looked up on every access. It is null if the service is missing or of another type.
     */
    private val imm: InputMethodManager?
        get() = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    fun deschideTastatura() {
        tastaturaCeruta = true
        scope.launch {
            // requestFocus throws when the requester is not attached to any node; that failure is
            // swallowed so the keyboard is still shown.
            runCatching { focusRequester.requestFocus() }
            // Gives focus time to settle before the keyboard is shown.
            delay(80)
            tastaturaCompose?.show()
            // Falls back to the root view when nothing holds focus.
            imm?.showSoftInput(view.findFocus() ?: view, InputMethodManager.SHOW_IMPLICIT)
            // For 400 ms after showing, ascundeDacaNuECeruta leaves the keyboard open. After that
            // the flag drops and hides apply again.
            delay(400)
            tastaturaCeruta = false
        }
    }

    fun focuseazaPentruScaner() {
        // Focusing for the scanner cancels any explicit request, so a later hide takes effect.
        tastaturaCeruta = false
        runCatching { focusRequester.requestFocus() }
    }

    /** Ascunde tastatura, dar o păstrează dacă a fost cerută explicit. */
    internal fun ascundeDacaNuECeruta() {
        if (!tastaturaCeruta) {
            tastaturaCompose?.hide()
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun inchideTastatura() {
        tastaturaCeruta = false
        tastaturaCompose?.hide()
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
