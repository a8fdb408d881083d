package ro.evvarel.pos.fiscal

/** Un aparat USB atașat: identificator, etichetă și dacă are permisiune de acces. */
data class AparatUsb(val id: String, val eticheta: String, val arePermisiune: Boolean)
