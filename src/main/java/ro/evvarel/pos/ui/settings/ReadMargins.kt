/*
 * Resolves cfg.logoNota inside the app's files directory and returns what EscPos.marginiAlbe gives
 * for that absolute path, including null.
 */
package ro.evvarel.pos.ui.settings

import android.content.Context
import java.io.File
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.EscPos
import ro.evvarel.pos.tiparire.Taieri

internal fun readMargins(
    context: Context,
    cfg: ConfigTiparire,
): Taieri? {
    val f = File(context.filesDir, cfg.logoNota)
    return EscPos.marginiAlbe(f.absolutePath)
}
