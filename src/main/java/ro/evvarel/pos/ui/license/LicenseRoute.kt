package ro.evvarel.pos.ui.license

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ro.evvarel.pos.license.LicenseViewModel

/**
 * Ecranul de licență: afișează starea din [LicenseViewModel]. Reîncercarea forțează o nouă
 * verificare, iar dezlegarea trece prin [LicenseViewModel.dezleaga].
 */
@Composable
fun LicenseRoute(model: LicenseViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so state changes in the background
    // do not recompose this screen.
    val ui by model.stare.collectAsStateWithLifecycle()

    LicenseCard(
        stare = ui,
        onVerifica = { model.verificaDacaEVremea(fortat = true) },
        onDezleaga = model::dezleaga,
    )
}
