/*
 * Callback object of type (String) -> Unit that passes its argument to selectOrder.
 */
package ro.evvarel.pos

private class SelectOrderFunction(private val receiver : PosViewModel) : (String) -> Unit {
  override fun invoke(p1: String) {
    receiver.selectOrder(p1)
  }
}
