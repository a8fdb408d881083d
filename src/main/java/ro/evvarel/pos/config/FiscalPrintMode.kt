/*
 * Fiscal print modes. Each mode holds two code strings, and customerCode is one more than code in
 * every mode (4/5, 2/3, 0/1).
 */
package ro.evvarel.pos.config

/**
 * Felul în care casa fiscală tipărește bonul.
 */
enum class FiscalPrintMode(val code: String, val customerCode: String, val title: String, val description: String) {
    BUFFERED("4", "5", "În memorie",
        "Bonul se tipărește integral la închidere. Cel mai rapid și fără bonuri pe jumătate."),
    POSTPONED("2", "3", "Amânată",
        "Tipărirea e amânată de aparat. Pe unele modele (TRM20) bonul iese cu antet și subsol, dar fără liniile de produs — de încercat doar dacă „în memorie” e refuzat."),
    STEP_BY_STEP("0", "1", "Pas cu pas",
        "Fiecare linie se tipărește imediat. Cel mai lent: aparatul nu ascultă cât tipărește."),
    /**
     * The semicolon ends the constant list.
     */
    ;
}
