/*
 * Shows one status text for the casa: a non-null motivCasa is shown as is and wins over stareCasa.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ro.evvarel.pos.ui.common.StareCasaRail

internal class TelefonLayoutStatusText(
    private val motivCasa: String?,
    private val stareCasa: StareCasaRail?
) {
    @Composable
    operator fun invoke() {
        // A null stareCasa, or any value other than PREGATITA or CONECTARE, falls to the else
        // text.
        Text(motivCasa ?: when (stareCasa) {
            StareCasaRail.PREGATITA -> "Aparatul r\u0103spunde. Bonurile pleac\u0103 la cas\u0103."
            StareCasaRail.CONECTARE -> "Se caut\u0103 aparatul\u2026"
            else -> "Stare necunoscut\u0103."
        })
    }
}
