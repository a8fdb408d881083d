/*
 * Unwraps each Compose key event to its Android KeyEvent, passes it to TastaturaFizica.proceseaza
 * and returns that Boolean result unchanged.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.ui.input.key.KeyEvent

internal object PosSearchBarKeyEvent : Function1<KeyEvent, Boolean> {
    private fun handle(event: android.view.KeyEvent): Boolean {
        return TastaturaFizica.proceseaza(event)
    }

    override fun invoke(it: KeyEvent): Boolean { return handle(it.nativeKeyEvent) }
}
