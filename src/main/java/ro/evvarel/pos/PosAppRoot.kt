/*
 * Root composable for the app, written as a class whose invoke draws a full-screen Box. The first
 * layer is a Surface in the theme background colour; it builds a PosAppContent from the same view
 * models and state holders and invokes it at once. A splash layer sits on top while splash is
 * true. Box draws its children in order, so the splash covers the content. When splash turns
 * false, the splash fades out over 350 ms and shows content that was composed underneath all
 * along. Splash is only read here; whatever owns that MutableState must set it.
 */
package ro.evvarel.pos

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ro.evvarel.pos.ui.SplashScreen

import java.util.concurrent.atomic.AtomicLong

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.license.LicenseUi
import ro.evvarel.pos.license.LicenseViewModel
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.net.OperatorSedona
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.ui.catalog.CatalogViewModel

/**
 * Keeps the State holders themselves rather than their values, so each recomposition reads current
 * values. Only splash is read here; every other field goes to PosAppContent unchanged.
 */
internal class PosAppRoot(
  private val ultimaAtingere : AtomicLong,
  private val licenseVm : LicenseViewModel,
  private val config : PosConfig,
  private val vm : PosViewModel,
  private val licenta : State<LicenseUi>,
  private val uiState : State<PosUiState>,
  private val operatoriSedona : State<List<OperatorSedona>>,
  private val loginSedona : State<LoginSedonaState>,
  private val eroareOperatoriSedona : State<String?>,
  private val screen : MutableState<Screen>,
  private val catalogVm : CatalogViewModel,
  private val tiparire : State<ConfigTiparire>,
  private val stareCasa : State<PosViewModel.StareCasa>,
  private val motivCasa : State<String?>,
  private val setariDeblocate : MutableState<Boolean>,
  private val operatieCasa : State<OperatieCasaState>,
  private val operators : State<OperatorsUiState>,
  private val gestiuni : State<List<Gestiune>>,
  private val fiscal : State<FiscalUiState>,
  private val net : State<NetUiState>,
  private val splash : MutableState<Boolean>,
) {
  /**
   * Called as root() from inside a composition, since it emits UI.
   */
  @Composable
  operator fun invoke() {
    Box(Modifier.fillMaxSize()) {
      // A new PosAppContent is built on every recomposition of this lambda and invoked
      // immediately. The arguments are positional and must follow its constructor order, which
      // takes every field here except splash.
      Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background,
          content = {
          PosAppContent(
    ultimaAtingere, licenseVm, config, vm, licenta, uiState, operatoriSedona, loginSedona,
    eroareOperatoriSedona, screen, catalogVm, tiparire, stareCasa, motivCasa, setariDeblocate,
    operatieCasa, operators, gestiuni, fiscal, net)()
          })
      // Splash overlay drawn above the main surface, fading out when hidden
      AnimatedVisibility(visible = splash.value, modifier = Modifier.fillMaxSize(),
          exit = fadeOut(animationSpec = tween(350)),
          content = { SplashScreen() })
    }
  }
}
