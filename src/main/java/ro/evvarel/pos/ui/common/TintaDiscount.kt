package ro.evvarel.pos.ui.common

/** Ținta la care se aplică discountul. */
internal enum class TintaDiscount(val eticheta: String) { LINIE("Pe o linie"), BON("Tot bonul") }
