/*
 * Binds one ObiectSala to the PosActions open-table handler, producing a no-argument click
 * callback for that object.
 */
package ro.evvarel.pos.ui.layouts

import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.ui.PosActions

internal class DeschideMasaAction(
    private val actions: PosActions,
    private val m: ObiectSala,
) : () -> Unit
{
    public override fun invoke() {
      return actions.onDeschideMasa.invoke(m)
    }
}
