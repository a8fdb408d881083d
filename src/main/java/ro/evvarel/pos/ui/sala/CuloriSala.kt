package ro.evvarel.pos.ui.sala

import androidx.compose.ui.graphics.Color
import ro.evvarel.pos.data.OrderState

/** Paleta de culori a salii virtuale. */
data class CuloriSala(
    val podea: Color,
    val grila: Color,
    val scaun: Color,
    val perete: Color,
    val suprafata: Color,
    val contur: Color,
    val text: Color,
    val textSecundar: Color,
    val selectie: Color,
    val neutra: CuloriStare,
    val libera: CuloriStare,
    val stari: Map<OrderState, CuloriStare>,
)
