/*
 * Renders the Appearance settings card: three dropdowns and several switches, each bound to one
 * field of the given PosConfig. No state is kept here. Every control reads its current value from
 * config. On a change it passes onChange an update function that copies the config with just that
 * field replaced, leaving the caller to apply it and supply the new config. Two extra switches
 * appear only when the layout is scan-first.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.GridDensity
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.config.ThemeMode
import ro.evvarel.pos.ui.common.SelectField

/** Card-ul „Aspect" din setări. */
internal class AspectItem(
    private val config: PosConfig,
    private val onChange: ((PosConfig) -> PosConfig) -> Unit,
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be invoked from within a lazy list
     * item scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard(
            title = "Aspect",
        ) {
            // Theme choices come straight from ThemeMode.entries in declaration order, each
            // labelled by its title.
            SelectField(
                label = "Temă",
                value = config.themeMode,
                options = ThemeMode.entries,
                labelOf = { it.title },
                onChange = { mode -> onChange { it.copy(themeMode = mode) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
            )
            // AUTO gets its own descriptive label, while every other density is labelled by its
            // column count; for example, an entry with columns = 3 shows "3 pe rând".
            SelectField(
                label = "Produse pe rând pe tabletă",
                value = config.gridDensity,
                options = GridDensity.entries,
                labelOf = {
                    if (it == GridDensity.AUTO) "Automat (după lățimea ecranului)"
                    else "${it.columns} pe rând"
                },
                onChange = { dens -> onChange { it.copy(gridDensity = dens) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
            )
            // The phone column count is a plain Int restricted to the fixed choices 2, 3 and 4.
            // Its smaller bottom padding (8 dp instead of 12 dp) precedes the switch rows.
            SelectField(
                label = "Produse pe rând pe telefon",
                value = config.gridColoaneTelefon,
                options = listOf(2, 3, 4),
                labelOf = { "$it pe rând" },
                onChange = { v -> onChange { it.copy(gridColoaneTelefon = v) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
            )

            // Each switch writes its new checked state back through the same copy-based update,
            // changing one field only.
            SwitchRow(
                label = "Coșul pe partea stângă",
                supporting = "Recomandat când casierul ține scanerul în mâna dreaptă",
                checked = config.cartOnLeft,
                onCheckedChange = { v -> onChange { it.copy(cartOnLeft = v) } },
            )
            SwitchRow(
                label = "Imagini pe cardurile de produs",
                supporting = "Cardurile devin mai înalte. Produsele fără poză arată „fără poză”, ca să nu pară că imaginea încă se încarcă",
                checked = config.showProductImages,
                onCheckedChange = { v -> onChange { it.copy(showProductImages = v) } },
            )
            SwitchRow(
                label = "Chenar în culoarea categoriei",
                supporting = "Doar la produsele cu poză. Fără poză, culoarea se vede oricum pe dreptunghiul cu inițiale",
                checked = config.chenarColorat,
                onCheckedChange = { v -> onChange { it.copy(chenarColorat = v) } },
            )
            SwitchRow(
                label = "Sortare produse după vânzări",
                supporting = "Cele vândute cel mai des în ultimele 30 de zile trec primele. Produsele încă nevândute își păstrează ordinea din câmpul „Poziție”",
                checked = config.sortareDupaVanzari,
                onCheckedChange = { v -> onChange { it.copy(sortareDupaVanzari = v) } },
            )

            // Comutatoarele de mai jos au sens doar în layout-ul scan-first.
            if (config.layout == PosLayout.SCAN_FIRST) {
                // These switches are hidden in other layouts, but their values stay in config
                // untouched. They therefore reappear unchanged when scan-first is selected again.
                SwitchRow(
                    label = "Categorii în lista de produse",
                    supporting = "Rândul de filtre deasupra listei, în layout-ul „Scanare rapidă”",
                    checked = config.scanFirstCategorii,
                    onCheckedChange = { v -> onChange { it.copy(scanFirstCategorii = v) } },
                )
                // This switch only stores the flag; nothing in this card opens the camera.
                SwitchRow(
                    label = "Deschide camera automat",
                    supporting = "Camera pornește sub căutare când intri în vânzare. Se închide oricând din butonul de lângă căutare",
                    checked = config.scanFirstCameraAuto,
                    onCheckedChange = { v -> onChange { it.copy(scanFirstCameraAuto = v) } },
                )
            }
        }
    }
}
