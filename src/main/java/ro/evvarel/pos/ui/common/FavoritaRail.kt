package ro.evvarel.pos.ui.common

import androidx.compose.ui.graphics.Color

/** O cheie din rail: id-ul cheii + numele afișat + culoarea opțională. */
data class FavoritaRail(val id: String, val nume: String, val culoare: Color?)
