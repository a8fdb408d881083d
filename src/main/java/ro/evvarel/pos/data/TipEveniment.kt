package ro.evvarel.pos.data

/** Tipul unui eveniment, cu eticheta sa afișabilă. */
enum class TipEveniment(val eticheta: String) {
    /**
     * Labels are Romanian display text; constant names stay without diacritics.
     */
    VANZARE("Vânzare"),
    STERGERE_LINIE("Produs șters din bon"),
    GOLIRE_BON("Bon golit"),
    PLATA_ESUATA("Încasare eșuată"),
    AUTENTIFICARE("Intrare în casă"),
    IESIRE("Ieșire din cont"),
}
