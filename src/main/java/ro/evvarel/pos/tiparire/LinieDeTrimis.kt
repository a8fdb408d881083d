package ro.evvarel.pos.tiparire

import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine

/**
 * Pereche <articol, cantitate> de trimis la tipărire.
 */
data class LinieDeTrimis(val linie: CartLine, val cantitate: Qty)
