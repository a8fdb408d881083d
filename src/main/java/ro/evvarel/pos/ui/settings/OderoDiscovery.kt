package ro.evvarel.pos.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import ro.evvarel.pos.fiscal.odero.OderoDescoperire

// Caută casele Odero în rețeaua locală, reține rezultatul și oprește indicatorul de căutare.
internal suspend fun searchOderoCashRegisters(
    context: Context,
    gasite: MutableState<List<OderoDescoperire.Casa>>,
    cauta: MutableState<Boolean>,
) {
    val casi = OderoDescoperire.cauta(context)
    gasite.value = casi
    // Cleared only after a normal return; if the search throws, cauta stays true.
    cauta.value = false
}
