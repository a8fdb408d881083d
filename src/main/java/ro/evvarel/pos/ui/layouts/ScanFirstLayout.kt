/*
 * Builds a two-column checkout screen: the left column holds the cart and all payment controls,
 * and the right column holds the scan/search field, the camera scanner and the product list. The
 * screen only reads `state`, `totals` and `products`, and every change goes back out through the
 * `actions` callbacks. Four remembered flags each open one dialog, and the dialogs close
 * themselves by resetting their own flag. The chosen tender is shared between the quick-tender
 * toggles, the charge button and the payment dialog, so it has to be set before the payment flag
 * is raised.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.PriceCheck
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.PosTopBar
import ro.evvarel.pos.ui.common.CartPanel
import ro.evvarel.pos.ui.common.CategoryChips
import ro.evvarel.pos.ui.common.DiscountDialog
import ro.evvarel.pos.ui.common.InterogarePretDialog
import ro.evvarel.pos.ui.common.PanouScanerCamera
import ro.evvarel.pos.ui.common.PasswordDialog
import ro.evvarel.pos.ui.common.PaymentDialog
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.ProductGrid
import ro.evvarel.pos.ui.common.RandComanda
import ro.evvarel.pos.ui.common.ButonScanerCamera
import ro.evvarel.pos.ui.common.TenderRow
import ro.evvarel.pos.ui.common.laModPlata
import ro.evvarel.pos.ui.common.rememberScanerCamera
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * Layoutul „scan‑first" — 2 coloane:
 *  • Stânga: coșul (header + linii + sumar) + bara comenzii (Trimite tejghea /
 *    Print nota) + toggle-uri plată + butoane (Discounturi / Interogare / Încasează).
 *  • Dreapta: câmpul caută/scanează sus + panoul scanerului cameră + categorii (opțional)
 *    + lista de produse.
 *
 * Dacă `config.scanFirstCameraAuto`, scanerul cameră pornește automat la intrarea în mod.
 *
 * Zero logică proprie.
 */

@Composable
fun ScanFirstLayout(
    state: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    products: List<Product>,
    actions: PosActions,
    modifier: Modifier = Modifier
) {
    // These status colours supply the green container and content colours of the charge button
    // further down.
    val colors = LocalPosStatusColors.current
    // These flags are kept with `remember`, not `rememberSaveable`, so an open dialog survives
    // recomposition but is lost if the activity is recreated.
    var cereParolaGolire by remember { mutableStateOf(false) }
    var incaseaza by remember { mutableStateOf(false) }
    var discount by remember { mutableStateOf(false) }
    var interogare by remember { mutableStateOf(false) }

    // Starea comună a scanerului cameră pentru tot layoutul.
    val camera = rememberScanerCamera(config.scanFirstCameraAuto)

    // Tender‑ul ales înainte de a apăsa „Încasează": butoanele toggle sub coș
    // fixează metoda cu care se încasează. Revine la CASH după plată.
    var tenderAles by remember { mutableStateOf(Tender.CASH) }

    // Deschide încasarea cu tenderul dat, doar dacă bonul are linii.
    fun deschideIncasarea(tender: Tender) {
        // With an empty cart this returns early, before `tenderAles` changes, so tapping a toggle
        // on an empty cart neither opens payment nor moves the highlighted tender.
        if (state.lines.isEmpty()) return
        // The tender is stored first because `PaymentDialog` reads it through
        // `tenderAles.laModPlata()` once `incaseaza` makes it appear.
        tenderAles = tender
        incaseaza = true
    }

    // The 400 dp right column and the divider take their width first, and `weight(1f)` gives the
    // cart panel whatever width is left.
    Row(modifier.fillMaxSize()) {
        // Golirea întregului bon cu parolă: operația se execută după confirmare.
        if (cereParolaGolire) {
            // The arguments, in order, are the title, the message, a check of the typed password
            // against `config.deletePasswordHash`, the success handler and the cancel handler. On
            // success the cart is cleared before the flag closes the dialog.
            PasswordDialog(
                "Golire bon",
                "Ștergerea întregului bon cere parola.",
                { Parole.verifica(it, config.deletePasswordHash) },
                {
                    actions.onClear()
                    cereParolaGolire = false
                },
                { cereParolaGolire = false }
            )
        }

        // The extra `isNotEmpty` check keeps the dialog off screen whenever the cart has no lines,
        // even while `incaseaza` is still true.
        if (incaseaza && state.lines.isNotEmpty()) {
            // On confirm the dialog is closed, then the payment is sent, then the tender goes back
            // to CASH. As a result, the next sale starts on cash unless a toggle picks something
            // else.
            PaymentDialog(
                config = config,
                totalBon = totals.total,
                onDismiss = { incaseaza = false },
                onConfirma = { plata, client, cif ->
                    incaseaza = false
                    actions.onPlata(plata, client, cif)
                    tenderAles = Tender.CASH
                },
                plata = tenderAles.laModPlata()
            )
        }
        // Products chosen in the price lookup go straight to the cart through `onProductWithQty`,
        // so the lookup can also add items.
        if (interogare) {
            InterogarePretDialog(
                catalog = state.catalog,
                categorii = state.categories,
                config = config,
                onDismiss = { interogare = false },
                onAdauga = actions.onProductWithQty
            )
        }
        // The tip base is the subtotal minus the discount, taken before any tip. For example, a
        // subtotal of 100 with 10 off gives a tip base of 90.
        if (discount) {
            DiscountDialog(
                config = config,
                linii = state.lines,
                procentBon = state.manualDiscountPercent,
                onDismiss = { discount = false },
                onDiscountBon = actions.onDiscountBon,
                onDiscountLinie = actions.onDiscountLinie,
                onStergeToate = actions.onStergeDiscounturi,
                bacsis = state.bacsis,
                bazaBacsis = totals.subtotal - totals.discount,
                onBacsis = actions.onBacsis
            )
        }

        // The title counts cart lines, not units. Three lines with two units each show as "3
        // articole".
        CartPanel(
            title = "Coș · ${state.lines.size} articole",
            subtitle = "${config.storeName} · ${config.registerName}",
            lines = state.lines,
            totals = totals,
            config = config,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            onQtyChange = actions.onQtyChange,
            headerTrailing = {
                TextButton(onClick = {
                    // Cu ștergerea blocată, golirea întregului bon cere parola.
                    if (config.stergereLockata) cereParolaGolire = true else actions.onClear()
                }) {
                    // The icon has no content description because the text next to it carries the
                    // label.
                    Icon(
                        Icons.Default.Delete,
                        null,
                        modifier = Modifier.size(17.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Șterge tot",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            },
            onObservatie = actions.onObservatie,
            // Rândul de jos: bara comenzii + toggle-urile de plată + butoanele de acțiune.
            actions = {
                RandComanda(
                    linii = state.lines,
                    trimis = state.trimisTejghea,
                    onTrimite = actions.onTrimiteComanda,
                    onSecundar = actions.onTiparesteNota
                )
                // Toggle-urile rapide fixează tenderul și deschid direct încasarea.
                if (config.quickTendersEnabled) {
                    // Choosing a tender here opens payment right away through `deschideIncasarea`.
                    // The highlighted toggle is `tenderAles`, so it reverts to CASH after each
                    // completed payment.
                    TenderRow(
                        onSelect = { tender -> deschideIncasarea(tender) },
                        tenderSelectat = tenderAles
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One button opens both discounts and tips because `DiscountDialog` handles
                    // both, so it is shown when either feature is enabled.
                    if (config.discountsEnabled || config.bacsisActiv) {
                        PosOutlinedButton(
                            onClick = { discount = true },
                            modifier = Modifier.size(60.dp)
                        ) {
                            Icon(
                                Icons.Default.LocalOffer,
                                null,
                                modifier = Modifier.size(19.dp)
                            )
                        }
                    }
                    // The price-check button is always shown, whatever the config says.
                    PosOutlinedButton(
                        onClick = { interogare = true },
                        modifier = Modifier.size(60.dp)
                    ) {
                        Icon(Icons.Default.PriceCheck, null, modifier = Modifier.size(19.dp))
                    }
                    // Disabling the button on an empty cart matches the guard in
                    // `deschideIncasarea`. A tap charges with whatever tender the toggles last
                    // set, or CASH by default.
                    Button(
                        onClick = { deschideIncasarea(tenderAles) },
                        enabled = state.lines.isNotEmpty(),
                        modifier = Modifier.weight(1f).height(60.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.success,
                            contentColor = colors.onSuccess
                        )
                    ) {
                        Text(
                            buildAnnotatedString {
                                withStyle(SpanStyle(fontWeight = FontWeight.Black)) {
                                    append("Încasează ")
                                    // The amount is passed through `format("")` and trimmed of
                                    // surrounding spaces. The currency is appended after it as a
                                    // separate span, in a lighter bold weight than the
                                    // black-weight label.
                                    append(totals.total.format("").trim())
                                }
                                append(" ")
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(config.currency) }
                            }
                        )
                    }
                }
            }
        )
        // The divider sits between the weighted cart panel and the fixed-width right column.
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The right column has a fixed 400 dp width, whatever the screen width.
        Surface(
            modifier = Modifier.width(400.dp).fillMaxHeight(),
            color = MaterialTheme.colorScheme.surface
        ) {
            // Items stack from the top. On a keyboard or wedge submit, the query is cleared only
            // when `onScan` returns true, so a code that is not recognised stays in the field to
            // be corrected.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                // Câmpul unic caută/scanează (sus).
                PosTopBar(
                    query = state.query,
                    placeholder = "Scanează sau caută…",
                    onQueryChange = actions.onQuery,
                    onScanSubmit = { cod ->
                        if (actions.onScan(cod, ro.evvarel.pos.core.Qty.ONE)) actions.onQuery("")
                    },
                    onSettings = actions.onSettings,
                    actions = { ButonScanerCamera(camera) }
                )
                // Codes read by the camera also add one unit through `onScan`, but the search
                // query is left untouched, and the scan result is ignored.
                PanouScanerCamera(
                    stare = camera,
                    onCod = { cod -> actions.onScan(cod, ro.evvarel.pos.core.Qty.ONE) },
                    inaltime = 180.dp,
                )
                // The category chips appear only when `scanFirstCategorii` is on. When they are
                // hidden, nothing here resets `selectedCategoryId`.
                if (config.scanFirstCategorii) {
                    CategoryChips(
                        categories = state.categories,
                        selectedId = state.selectedCategoryId,
                        onSelect = actions.onCategorySelect,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                }
                // `weight(1f)` gives the grid all the height left below the top bar, the camera
                // panel and the chips. When the grid has no products it shows `state.catalogHint`.
                ProductGrid(
                    products,
                    config,
                    actions.onProductClick,
                    Modifier.weight(1f),
                    emptyText = state.catalogHint
                )
            }
        }
    }
}
