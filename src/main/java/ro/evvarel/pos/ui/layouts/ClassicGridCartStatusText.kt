package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.evvarel.pos.ui.common.StareCasaRail

/**
 * Shows the cash register status: the given reason if there is one, otherwise a text for the state.
 */
internal class ClassicGridCartStatusText(
    private val motivCasa: String?,
    private val stareCasa: StareCasaRail?,
) {
    @Composable
    operator fun invoke() {
        // A non-null motivCasa always wins, whatever stareCasa is.
        Text(
            text = motivCasa ?: when (stareCasa) {
                // A null stareCasa, or any state other than these two, gets the unknown-state
                // text.
                StareCasaRail.PREGATITA -> "Aparatul răspunde. Bonurile pleacă la casă."
                StareCasaRail.CONECTARE -> "Se caută aparatul…"
                else -> "Stare necunoscută."
            }
        )
    }
}
