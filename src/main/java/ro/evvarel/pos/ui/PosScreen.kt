package ro.evvarel.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.ui.common.CautareController
import ro.evvarel.pos.ui.common.PosSearchBar
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.layouts.ClassicGridLayout
import ro.evvarel.pos.ui.layouts.OrdersBoardLayout
import ro.evvarel.pos.ui.layouts.ScanFirstLayout
import ro.evvarel.pos.ui.layouts.TelefonLayout
import ro.evvarel.pos.ui.layouts.TelefonMeseLayout

/**
 * Ecranul de vanzare: layoutul ales in setari pe tableta (latimea cea mica de cel putin 600 dp),
 * iar pe telefon layoutul de telefon, cu mese cand mesele sunt active.
 */
@Composable
fun PosScreen(
    ui: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    visibleProducts: List<Product>,
    actions: PosActions,
    starePanou: StareCasaRail? = null,
    motivIndisponibil: String? = null,
    modifier: Modifier = Modifier,
) {
    if (LocalConfiguration.current.smallestScreenWidthDp < 600) {
        if (config.effectiveTables) TelefonMeseLayout(ui, config, totals, visibleProducts, actions, modifier, starePanou, motivIndisponibil)
        else TelefonLayout(ui, config, totals, visibleProducts, actions, modifier, starePanou, motivIndisponibil, scanMode = config.layout == PosLayout.SCAN_FIRST)
    } else when (config.layout) {
        PosLayout.SCAN_FIRST -> ScanFirstLayout(ui, config, totals, visibleProducts, actions, modifier)
        PosLayout.ORDERS_BOARD -> OrdersBoardLayout(ui, config, totals, visibleProducts, actions, modifier)
        else -> ClassicGridLayout(ui, config, totals, visibleProducts, actions, modifier, starePanou, motivIndisponibil)
    }
}

/** Bara de sus a ecranului de vanzare: cautare / scanare, butoanele date si setarile. */
@Composable
fun PosTopBar(
    query: String,
    placeholder: String,
    onQueryChange: (String) -> Unit,
    onScanSubmit: (String) -> Unit,
    onSettings: () -> Unit,
    cautare: CautareController? = null,
    trailing: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PosSearchBar(placeholder, Modifier.weight(1f), query, onQueryChange, onScanSubmit, cautare, onScanSubmit)
        trailing()
        actions()
        SettingsButton(onSettings)
    }
}

/** Butonul rotita care deschide setarile. */
@Composable
fun SettingsButton(onClick: () -> Unit) = IconButton(onClick = onClick, content = PictogramaSetari.continut)
