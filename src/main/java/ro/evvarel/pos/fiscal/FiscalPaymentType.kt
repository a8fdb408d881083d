package ro.evvarel.pos.fiscal

/**
 * Formele de plată ale aparatului: [code] e codul formei de plată (0-9),
 * [label] e denumirea ei.
 */
enum class FiscalPaymentType(val code: String, val label: String) {
    /**
     * The codes are single digits in declaration order, so each ordinal equals its code.
     */
    P0("0", "Numerar"),
    P1("1", "Card"),
    P2("2", "Credit"),
    P3("3", "Tichete"),
    P4("4", "Plată 4"),
    P5("5", "Plată 5"),
    P6("6", "Plată 6"),
    P7("7", "Plată 7"),
    P8("8", "Plată 8"),
    P9("9", "Plată 9");
}
