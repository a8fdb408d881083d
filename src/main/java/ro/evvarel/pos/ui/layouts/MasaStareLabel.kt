/*
 * Renders the stare of a ContextMasa through EtichetaStareMasa.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.runtime.Composable

@Composable
internal fun MasaStareLabel(masa: ContextMasa) {
    EtichetaStareMasa(masa.stare)
}
