/*
 * Models each step of an app update as one sealed state, so a screen can match exhaustively on
 * idle, checking, up to date, available, downloading with progress, downloaded APK, or error.
 */
package ro.evvarel.pos.ui.settings

import java.io.File
import ro.evvarel.pos.update.Actualizari

internal sealed interface StareActualizare {
    data object Nimic : StareActualizare
    data object Verifica : StareActualizare
    data class LaZi(val versiune: String) : StareActualizare
    data class Disponibila(val v: Actualizari.Versiune) : StareActualizare
    data class Descarca(val v: Actualizari.Versiune, val progres: Float) : StareActualizare
    data class Descarcata(
        val v: Actualizari.Versiune,
        val apk: File,
        val cerePermisiune: Boolean = false,
    ) : StareActualizare
    data class Eroare(val mesaj: String) : StareActualizare
}
