package ro.evvarel.pos.ui

import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.net.ClientFactura

/**
 * Toate callback-urile UI spre componenta cu stare.
 */
data class PosActions(
    val onProductClick: (Product) -> Unit = {},
    val onProductWithQty: (Product, Qty?) -> Unit = { _, _ -> },
    val onQtyChange: (Long, Int) -> Unit = { _, _ -> },
    val onCategorySelect: (String) -> Unit = {},
    val onOrderSelect: (String) -> Unit = {},
    val onMasa: (ObiectSala) -> Unit = {},
    val onSelectBon: (Int) -> Unit = {},
    val onLogout: () -> Unit = {},
    // plata
    val onPay: (Tender) -> Unit = {},
    val onPlata: (Plata, ClientFactura?, String?) -> Unit = { _, _, _ -> },
    // operatiuni POS
    val onClear: () -> Unit = {},
    val onDiscountBon: (Double) -> Unit = {},                       // discount pe bon
    val onDiscountLinie: (Long, Double) -> Unit = { _, _ -> },      // discount pe linie
    val onStergeDiscounturi: () -> Unit = {},
    val onStergeLinia: (Long) -> Unit = {},
    val onQuery: (String) -> Unit = {},
    val onScan: (String, Qty?) -> Boolean = { _, _ -> false },      // cod scanat; intoarce daca a fost gasit
    val onWeight: (Double) -> Unit = {},                            // cantar kg
    val onManualCode: () -> Unit = {},                              // cod manual
    // masa
    val onSendToKitchen: () -> Unit = {},
    val onDeschideMasa: (ObiectSala) -> Unit = {},                  // deschide masa
    val onInchideMasa: () -> Unit = {},                             // inchide masa activa
    val onCereNota: () -> Unit = {},
    // bon nefiscal + bacsis + observatie linie
    val onTiparesteNota: (() -> Unit)? = null,                     // tipareste nota nefiscala
    val onTrimiteComanda: (() -> Unit)? = null,                    // trimite comanda bucatarie
    val onBacsis: (Bacsis?) -> Unit = {},                          // bacsis
    val onObservatie: (Long, String?) -> Unit = { _, _ -> },       // observatie linie
    // setari
    val onSettings: () -> Unit = {},
    // reconectare manuala la casa
    val onReconecteazaCasa: () -> Unit = {},
    // intrare / iesire numerar din sertar (intrare, suma in bani)
    val onCashInOut: (Boolean, Long) -> Unit = { _, _ -> },
)
