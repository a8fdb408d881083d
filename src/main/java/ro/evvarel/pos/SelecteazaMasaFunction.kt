/*
 * Callback object of type (ObiectSala) -> Unit that passes its argument to selecteazaMasa on the
 * view model.
 */
package ro.evvarel.pos

import ro.evvarel.pos.data.sala.ObiectSala

private class SelecteazaMasaFunction(private val receiver : PosViewModel) : (ObiectSala) -> Unit {
  override fun invoke(p1: ObiectSala) {
    receiver.selecteazaMasa(p1)
  }
}
