package ro.evvarel.pos.ui.sala

import androidx.compose.ui.graphics.Color

/** Culorile unei mese intr-o anumita stare. */
data class CuloriStare(
    val umplere: Color,
    val contur: Color,
    val text: Color,
)
