package ro.evvarel.pos.ui.common

/** Rezultatul ultimului cod: adăugat sau negăsit. */
private sealed interface Ultimul {
    /**
     * As data classes, two results with the same code compare equal.
     */
    data class Adaugat(val cod: String) : Ultimul
    data class Negasit(val cod: String) : Ultimul
}
