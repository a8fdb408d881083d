package ro.evvarel.pos.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Culori semantice de stare (succes / avertizare). Fiecare nuanță are pereche
 * on-* proprie pentru conținutul afișat pe ea sau pe containerul ei.
 */
data class PosStatusColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
)
