package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Rând de butoane pe toată lățimea; butoanele trec automat pe rândul
 * următor când nu mai încap, cu 10.dp între ele pe ambele direcții.
 */
@Composable
fun RandButoane(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The children are passed as a plain lambda, so FlowRowScope modifiers are not available to
    // the buttons placed here.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = { content() },
    )
}
