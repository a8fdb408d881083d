/*
 * Compose effect cleanup that calls deconecteazaCasa on the view model when the effect is
 * disposed.
 */
package ro.evvarel.pos

import androidx.compose.runtime.DisposableEffectResult

private class DeconectareCasaEffect(private val vm : PosViewModel) : DisposableEffectResult {
  override fun dispose() {
    vm.deconecteazaCasa()
  }
}
