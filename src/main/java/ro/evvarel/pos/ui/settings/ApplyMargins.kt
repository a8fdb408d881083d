/*
 * Finds the logo's margins on Dispatchers.Default, then writes the result both into the shared
 * taiere state and into the config sent to onCfg as logoTaiere.
 */
package ro.evvarel.pos.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Taieri

internal suspend fun applyMargins(
    onCfg: (ConfigTiparire) -> Unit,
    cfg: ConfigTiparire,
    context: Context,
    taiere: MutableState<Taieri>,
) {
    // A null result returns early, so neither the state nor the config changes.
    val nou = withContext(Dispatchers.Default) { readMargins(context, cfg) } ?: return
    taiere.value = nou
    onCfg(cfg.copy(logoTaiere = nou))
}
