/*
 * Reads the journal's events and today's receipt count and total from the ViewModel, keeps them in
 * remembered Compose state and hands them to ReportsScreen, which recomposes once the loaded
 * values are written.
 */
package ro.evvarel.pos.ui.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import ro.evvarel.pos.PosViewModel
import ro.evvarel.pos.data.Eveniment

/**
 * Punctul de intrare al Rapoartelor — incarca jurnalul si totalurile din
 * ViewModel, dupa care deleaga la [ReportsScreen].
 */
@Composable
fun ReportsRoute(
    moneda: String,
    modifier: Modifier = Modifier,
    model: PosViewModel = viewModel(),
) {
    // Starts empty and at zero, so the screen first draws with no events and a zero total until
    // the effect below fills these in.
    var evenimente by remember { mutableStateOf<List<Eveniment>>(emptyList()) }
    var bonuriAzi by remember { mutableIntStateOf(0) }
    var totalAzi by remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so it runs once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        evenimente = model.jurnal.citeste()
        // The first value of the pair goes into the Int count of receipts and the second into the
        // Long sum.
        val (cate, suma) = model.jurnal.totalZi()
        bonuriAzi = cate
        totalAzi = suma
    }

    ReportsScreen(
        evenimente = evenimente,
        bonuriAzi = bonuriAzi,
        totalAzi = totalAzi,
        moneda = moneda,
        modifier = modifier,
    )
}
