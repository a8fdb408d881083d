package ro.evvarel.pos.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Starea scanerului cu camera. Deschiderea trece prin `cerePermisiunea`,
 * pe care o instalează ecranul.
 */
class ScanerCameraState(deschis: Boolean, val disponibil: Boolean) {
    var deschis by mutableStateOf(deschis)
        internal set
    internal var cerePermisiunea: () -> Unit = {}

    fun comuta() {
        // Closing is immediate. Opening only asks for permission, and the callback the screen
        // installs sets deschis. Until then, the default does nothing.
        if (deschis) deschis = false else cerePermisiunea()
    }

    fun inchide() {
        deschis = false
    }
}
