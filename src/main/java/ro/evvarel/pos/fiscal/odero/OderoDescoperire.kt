package ro.evvarel.pos.fiscal.odero

import android.content.Context
import ro.evvarel.pos.tiparire.TransportImprimanta

/** Căutarea caselor Beko / OderoPOS din rețeaua locală: gazdele care răspund pe portul aplicației. */
object OderoDescoperire {
    const val PORT = 9292

    /** O casă găsită în rețea. */
    data class Casa(val ip: String, val port: Int = PORT)

    @Suppress("UNUSED_PARAMETER")
    suspend fun cauta(context: Context): List<Casa> = TransportImprimanta.cautaInRetea(PORT).map { Casa(it) }
}
