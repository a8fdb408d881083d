package ro.evvarel.pos.ui.sala

import androidx.compose.ui.geometry.Offset

/**
 * Transformarea plan → ecran pentru editorul vizual al sălii.
 *
 * Planul de referință are dimensiunea 1200×760; aici e doar transformarea
 * matematică plan↔ecran (scară și decalaj).
 */
data class ScaraPlan(
    val s: Float,
    val ox: Float,
    val oy: Float,
) {
    /** Punct ecran → coordonate plan. */
    fun inPlan(p: Offset): Offset =
        Offset((p.x - ox) / s, (p.y - oy) / s)

    companion object {
        /** Dimensiunile planului de referință. */
        private const val PLAN_W = 1200f
        private const val PLAN_H = 760f

        /** Potriveste planul de referință în zona dată, păstrând proporția. */
        fun potrivita(latime: Float, inaltime: Float): ScaraPlan {
            // Takes the smaller ratio so the whole plan fits; the floor keeps s positive, so
            // inPlan never divides by zero on a zero-size area.
            val scale = minOf(latime / PLAN_W, inaltime / PLAN_H).coerceAtLeast(0.01f)
            // E.g. 600×760 gives s=0.5, ox=0, oy=190.
            return ScaraPlan(
                s = scale,
                ox = (latime - PLAN_W * scale) / 2f,
                oy = (inaltime - PLAN_H * scale) / 2f,
            )
        }
    }
}
