/*
 * Lists the four ways the tablet can reach the fiscal printer, each with a short display title and
 * a setup description in Romanian.
 */
package ro.evvarel.pos.fiscal

/**
 * Modul de legatura dintre tableta si casa de marcat.
 */
enum class FiscalTransport(val title: String, val description: String) {
    BLUETOOTH(
        "Bluetooth",
        "Casa trebuie împerecheată în setările Android înainte."
    ),
    TCP(
        "Rețea",
        "Prin LAN sau Wi-Fi. Casa are modul de rețea și IP fix."
    ),
    USB(
        "USB",
        "Cablu USB, cu tableta în modul gazdă (OTG). Android cere o singură dată permisiunea pentru aparat."
    ),
    /**
     * Here the tablet talks to a server app on a computer, not to the printer itself.
     */
    ZFPLAB(
        "ZFPLabServer",
        "Prin aplicația Tremol de pe un calculator din rețea. Acela ține legătura cu casa."
    );
}
