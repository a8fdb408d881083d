/*
 * Callback object of type (Int) -> Unit that passes its argument to selectBon.
 */
package ro.evvarel.pos

private class SelectBonFunction(private val receiver : PosViewModel) : (Int) -> Unit {
  override fun invoke(p1: Int) {
    receiver.selectBon(p1)
  }
}
