package ro.evvarel.pos.tiparire

/** Tăieri (margini decupate) aplicate imaginii, pe fiecare latură. */
data class Taieri(
    val stanga: Int = 0,
    val dreapta: Int = 0,
    val sus: Int = 0,
    val jos: Int = 0,
)
