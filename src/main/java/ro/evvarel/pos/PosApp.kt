/*
 * Builds the root point-of-sale screen by collecting the PosViewModel and license state flows and
 * handing them to PosAppContent inside PosTheme. The license state can override the saved layout
 * and sets whether stock management is allowed. A timer logs the operator out after a set time of
 * inactivity, and a short splash flag hides after startup.
 */
package ro.evvarel.pos

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import ro.evvarel.pos.config.PosLayout
import ro.evvarel.pos.config.ThemeMode
import ro.evvarel.pos.license.LicenseViewModel
import ro.evvarel.pos.ui.catalog.CatalogViewModel
import ro.evvarel.pos.ui.theme.PosTheme

@Composable
fun PosApp(
    posViewModel: PosViewModel = viewModel(),
    catalogViewModel: CatalogViewModel = viewModel(),
    licenseViewModel: LicenseViewModel = viewModel(),
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the UI is not at
    // least started and any emission recomposes PosApp.
    val configSalvat by posViewModel.config.collectAsStateWithLifecycle()
    val ui = posViewModel.ui.collectAsStateWithLifecycle()
    val fiscal = posViewModel.fiscal.collectAsStateWithLifecycle()
    val operatieCasa = posViewModel.operatieCasa.collectAsStateWithLifecycle()
    val net = posViewModel.net.collectAsStateWithLifecycle()
    val operatori = posViewModel.operators.collectAsStateWithLifecycle()
    val gestiuni = posViewModel.gestiuni.collectAsStateWithLifecycle()
    val operatoriSedona = posViewModel.operatoriSedona.collectAsStateWithLifecycle()
    val loginSedona = posViewModel.loginSedona.collectAsStateWithLifecycle()
    val tiparire = posViewModel.tiparire.collectAsStateWithLifecycle()
    val eroareOpSedona = posViewModel.eroareOperatoriSedona.collectAsStateWithLifecycle()
    val stareCasa = posViewModel.stareCasa.collectAsStateWithLifecycle()
    val motivCasa = posViewModel.motivCasa.collectAsStateWithLifecycle()

    // The current screen and the settings unlock flag live only in this composition, so an
    // inactivity logout can reset them here.
    val screen = remember { mutableStateOf(Screen.POS) }
    val setariDeblocate = remember { mutableStateOf(false) }
    val licStare = licenseViewModel.stare.collectAsStateWithLifecycle()
    val config0 = configSalvat
    val stareLicenta = licStare.value
    // When the license does not allow choosing a layout, CLASSIC_GRID replaces the saved layout,
    // while the saved config itself stays as it was.
    val config = if (!stareLicenta.poateAlegeLayout)
        config0.copy(layout = PosLayout.CLASSIC_GRID)
    else config0

    // Blocare automată după inactivitate.
    val ultimaAtingere = remember { AtomicLong(System.currentTimeMillis()) }
    // The effect restarts whenever the toggle, the minutes or the operator change. For example, 5
    // minutes gives 300000 ms.
    LaunchedEffect(config.blocareAutomataActiva, config.blocareAutomataMinute, ui.value.operator) {
        // Nothing is watched while locking is off or no operator is logged in.
        if (!config.blocareAutomataActiva || ui.value.operator == null) return@LaunchedEffect
        val limitaMs = config.blocareAutomataMinute * 60_000L
        // Resetează imediat la (re)armare.
        ultimaAtingere.set(System.currentTimeMillis())
        while (true) {
            // Checks run every 15 s, so logout can come up to 15 s after the limit.
            delay(15_000)
            // The elapsed time is measured from the timestamp that is also handed to
            // PosAppContent.
            val inactiv = System.currentTimeMillis() - ultimaAtingere.get()
            if (inactiv >= limitaMs) {
                posViewModel.logout()
                screen.value = Screen.POS
                setariDeblocate.value = false
                // After logout the loop stops. The operator change then relaunches the effect,
                // which returns at once.
                break
            }
        }
    }

    // validare/verificare licență.
    LaunchedEffect(Unit) { licenseViewModel.verificaDacaEVremea() }
    // Runs again each time the license gestiune permission changes.
    LaunchedEffect(stareLicenta.poateGestiune) {
        posViewModel.gestiunePermisa = stareLicenta.poateGestiune
    }

    // Splash: afișat scurt la pornire (~1s).
    val splash = remember { mutableStateOf(true) }
    // The splash flag turns false after 1100 ms.
    LaunchedEffect(Unit) { delay(1100); splash.value = false }
    PosTheme(
        darkTheme = when (config.themeMode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> isSystemInDarkTheme()
        },
    ) {
        PosAppRoot(ultimaAtingere, licenseViewModel, config, posViewModel, licStare, ui, operatoriSedona, loginSedona, eroareOpSedona, screen, catalogViewModel, tiparire, stareCasa, motivCasa, setariDeblocate, operatieCasa, operatori, gestiuni, fiscal, net, splash)()
    }
}
