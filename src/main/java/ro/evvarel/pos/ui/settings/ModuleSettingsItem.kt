/*
 * Renders the module card as a column of on/off rows, each bound to one Boolean field of
 * PosConfig. Each row reads its state from the config snapshot held by this instance. When a row
 * is toggled, it passes onChange an updater that copies the config with only that one field
 * replaced. The caller decides which config the updater runs on. invoke needs a LazyItemScope, so
 * it belongs inside a lazy list item block.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ro.evvarel.pos.config.PosConfig

// Module switches — one switch per optional feature.
class ModuleSettingsItem(
    private val config: PosConfig,
    private val onChange: ((PosConfig) -> PosConfig) -> Unit,
) {
    /**
     * As an operator, invoke lets the caller run the item as moduleItem(this) inside a lazy item
     * block. with(scope) only puts the scope in receiver position; nothing in the body uses it
     * directly.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // The rows appear on screen in the order the SwitchRow calls are written below.
        SettingsCard("Module") {
            // Passing an updater such as it.copy(showStock = v) instead of config.copy(...) lets
            // onChange apply the toggle to the newest config. Two quick toggles on different rows
            // then both survive instead of the second overwriting the first with this stale
            // snapshot.
            SwitchRow(
                label = "Afișează stocul pe produs",
                supporting = "Util în retail, inutil la preparate",
                checked = config.showStock,
                onCheckedChange = { v -> onChange { it.copy(showStock = v) } },
            )
            SwitchRow(
                label = "Filtre pe categorii",
                checked = config.showCategoryChips,
                onCheckedChange = { v -> onChange { it.copy(showCategoryChips = v) } },
            )
            SwitchRow(
                label = "Scaner coduri de bare",
                supporting = "Afișează bara de confirmare a scanării",
                checked = config.scannerEnabled,
                onCheckedChange = { v -> onChange { it.copy(scannerEnabled = v) } },
            )
            // The switch state reflects config.tablesEnabled alone. No code in this row changes it
            // except the user's toggle.
            SwitchRow(
                label = "Mese și comenzi deschise",
                supporting = "Necesar pentru restaurant; se activează automat în layout-ul Comenzi",
                checked = config.tablesEnabled,
                onCheckedChange = { v -> onChange { it.copy(tablesEnabled = v) } },
            )
            SwitchRow(
                label = "Trimitere la bucătărie",
                checked = config.kitchenSendEnabled,
                onCheckedChange = { v -> onChange { it.copy(kitchenSendEnabled = v) } },
            )
            SwitchRow(
                label = "Împărțire nota (split bill)",
                checked = config.splitBillEnabled,
                onCheckedChange = { v -> onChange { it.copy(splitBillEnabled = v) } },
            )
            SwitchRow(
                label = "Discounturi",
                checked = config.discountsEnabled,
                onCheckedChange = { v -> onChange { it.copy(discountsEnabled = v) } },
            )
            SwitchRow(
                label = "Clienți / fidelitate",
                checked = config.customersEnabled,
                onCheckedChange = { v -> onChange { it.copy(customersEnabled = v) } },
            )
            SwitchRow(
                label = "Tastatură numerică",
                supporting = "Pentru cantități și sume primite",
                checked = config.numpadEnabled,
                onCheckedChange = { v -> onChange { it.copy(numpadEnabled = v) } },
            )
            SwitchRow(
                label = "Metode de plată pe ecran",
                supporting = "Fără dialog intermediar la încasare",
                checked = config.quickTendersEnabled,
                onCheckedChange = { v -> onChange { it.copy(quickTendersEnabled = v) } },
            )
            // The supporting text is joined with + across two source lines. It still shows as one
            // string.
            SwitchRow(
                label = "Ascunde produsele fără preț",
                supporting = "În gestiune sunt multe articole cu preț zero; pe grila de vânzare " +
                    "sunt o capcană pentru casier",
                checked = config.hideZeroPriceProducts,
                onCheckedChange = { v -> onChange { it.copy(hideZeroPriceProducts = v) } },
            )
        }
    }
}
