/*
 * Packs all the settings-card arguments into an object shaped as a two-argument function of a
 * Composer and an Int, so the content can be passed wherever such a function is expected.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.runtime.Composer
import ro.evvarel.pos.config.PosConfig

class SettingsCardsContentLambda(
    private val config: PosConfig,
    private val onSelect: (SettingsSection) -> Unit,
    private val onPair: () -> Unit,
    private val onTest: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onOpen: () -> Unit,
    private val onCode: (String) -> Unit,
    private val count: Int,
    private val items: List<Pair<String, () -> Unit>>,
    private val onItemClick: () -> Unit,
    private val onConfirm: () -> Unit,
    private val index1: Int,
    private val index2: Int,
    private val index3: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // The fields go to settingsCardsContent in constructor order, and the composer and changed
        // values pass through untouched.
        settingsCardsContent(
            config, onSelect, onPair, onTest, onRefresh, onOpen, onCode, count, items, onItemClick,
            onConfirm, index1, index2, index3, composer, changed,
        )
    }
}
