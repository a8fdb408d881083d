package ro.evvarel.pos.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.CoroutineScope

/**
 * Controller de căutare reținut în compoziție, refăcut când se schimbă
 * view-ul curent sau scope-ul.
 */
@Composable
fun rememberCautareController(scope: CoroutineScope): CautareController {
    val view = LocalView.current
    // Kept across controller rebuilds, so a FocusRequester already attached to a field stays
    // valid.
    val fr = remember { FocusRequester() }
    return remember(view, scope) { CautareController(fr, view, scope) }
}
