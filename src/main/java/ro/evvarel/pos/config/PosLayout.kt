/*
 * Lists the three screen layouts, each with a Romanian title and description for display.
 * PosConfig turns tables on for ORDERS_BOARD and puts the cart on the left for SCAN_FIRST.
 */
package ro.evvarel.pos.config

/** Layout-urile disponibile pentru ecranul POS, cu titlu și descriere. */
enum class PosLayout(val title: String, val description: String) {
    CLASSIC_GRID(
        "Grilă clasică",
        "Rail de navigație + grilă de produse + bon fix în dreapta. Implicit, merge oriunde."
    ),
    SCAN_FIRST(
        "Scan-first",
        "Coșul pe stânga, bară de scanare vizibilă, metode de plată expuse. Pentru retail cu cititor de coduri."
    ),
    ORDERS_BOARD(
        "Comenzi / Mese",
        "Tablou de comenzi deschise + panou de detaliu. Pentru HoReCa sau bonuri suspendate."
    )
}
