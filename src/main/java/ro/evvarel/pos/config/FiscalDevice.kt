/*
 * Lists the fiscal printer families the POS can drive, each with a title and a description for the
 * settings screen. The transporturi property maps each family to the connection types it offers.
 * NONE stands for running without a fiscal printer. Adding a constant requires a new branch in the
 * exhaustive when expression, or the code will not compile.
 */
package ro.evvarel.pos.config

import ro.evvarel.pos.fiscal.FiscalTransport

/**
 * Casa de marcat (imprimantă fiscală) conectată la POS, dacă există.
 */
enum class FiscalDevice(val title: String, val description: String) {
    NONE(
        title = "Fără casă de marcat",
        description = "POS-ul funcționează normal, dar nu emite bon fiscal.",
    ),
    TREMOL(
        title = "Tremol",
        description = "Casă fiscală Tremol, conectată prin Bluetooth, rețea sau USB.",
    ),
    DATECS(
        title = "Datecs",
        description = "Casă fiscală Datecs (DP-25, DP-150, WP-50…), prin USB, Bluetooth sau rețea. Casa trebuie pusă în modul PC.",
    ),
    ODERO(
        title = "Beko / OderoPOS",
        description = "Casă Beko X30 cu aplicația OderoPOS: prin rețea (Wi-Fi sau USB) sau cu 1ClickPOS instalat chiar pe aparat. Plata cu cardul se face pe terminalul din casă.",
    ),
    DAISY(
        title = "Daisy",
        description = "Casă Daisy (Compact S, Compact M, Perfect M, eXpert SX…), prin USB sau Bluetooth. Produsele se programează singure în casă înainte de bon.",
    ),
    CUSTOM(
        title = "Custom",
        description = "Casă Custom (BIG PLUS, JSMART, KSMART, K3-F, Q3X-F…), prin rețea sau USB.",
    ),
    PARTNER_FP(
        title = "Partner FP",
        description = "Imprimantă fiscală Partner FP, pe protocolul Datecs: USB, Bluetooth sau rețea (port 3999).",
    ),
    PARTNER_EVO(
        title = "Partner EVO",
        description = "Casă Partner EVO: prin rețea (HTTP, port 8888) sau USB.",
    ),
    /**
     * The semicolon ends the constant list so that members can follow.
     */
    ;

    /** Transporturile prin care se poate conecta casa. */
    val transporturi: List<FiscalTransport>
        get() = when (this) {
            // With no device there is nothing to connect to, so no transport is offered.
            NONE -> emptyList()
            // TREMOL is the only family that lists ZFPLAB, in addition to Bluetooth, TCP and USB.
            TREMOL -> listOf(FiscalTransport.BLUETOOTH, FiscalTransport.TCP, FiscalTransport.USB, FiscalTransport.ZFPLAB)
            DATECS -> listOf(FiscalTransport.USB, FiscalTransport.BLUETOOTH, FiscalTransport.TCP)
            // ODERO is the only family limited to a single transport, TCP.
            ODERO -> listOf(FiscalTransport.TCP)
            DAISY -> listOf(FiscalTransport.USB, FiscalTransport.BLUETOOTH)
            CUSTOM -> listOf(FiscalTransport.TCP, FiscalTransport.USB)
            PARTNER_FP -> listOf(FiscalTransport.USB, FiscalTransport.BLUETOOTH, FiscalTransport.TCP)
            PARTNER_EVO -> listOf(FiscalTransport.TCP, FiscalTransport.USB)
        }
}
