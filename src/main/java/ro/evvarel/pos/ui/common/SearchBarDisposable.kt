/*
 * Wraps a callback so that DisposableEffect runs it on disposal.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.runtime.DisposableEffectResult

class SearchBarDisposable(private val onRemove: () -> Unit) : DisposableEffectResult {
    override fun dispose() = onRemove()
}
