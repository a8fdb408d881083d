/*
 * Renders the cart panel as children of a caller's Column: four modal dialogs, the order row and a
 * bottom row of buttons. Each dialog's visibility comes from a MutableState<Boolean> owned by the
 * caller. The bottom buttons set a flag to true, and the dialog's dismiss or confirm callbacks set
 * it back to false, so the dialog appears or disappears on the next recomposition. Data comes from
 * state, config and the precomputed totals, and every user decision is handed to actions without
 * further processing here.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.common.DiscountDialog
import ro.evvarel.pos.ui.common.InterogarePretDialog
import ro.evvarel.pos.ui.common.PaymentDialog
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandComanda
import ro.evvarel.pos.ui.common.StareCasaRail
import ro.evvarel.pos.ui.theme.PosStatusColors

/**
 * Conținutul panoului coș din ClassicGridLayout: dialogurile pentru starea casei,
 * interogare preț, discount și încasare, rândul de comandă și butoanele de jos.
 */
@Composable
internal fun ColumnScope.CartPanelContent(
    state: PosUiState,
    config: PosConfig,
    totals: CartTotals,
    actions: PosActions,
    stareCasa: StareCasaRail,
    motivCasa: String?,
    arataCasaDelegate: MutableState<Boolean>,
    interogareDelegate: MutableState<Boolean>,
    discountDelegate: MutableState<Boolean>,
    incaseazaDelegate: MutableState<Boolean>,
    status: PosStatusColors,
) { if (config.splitBillEnabled) {
        PosOutlinedButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text("/ECS", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }

    // Dialogul cu starea casei
    if (arataCasaDelegate.value) {
        // Both ways of closing clear the same flag. Reconnect clears it first and then asks
        // actions to reconnect.
        AlertDialog(
            onDismissRequest = { arataCasaDelegate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    arataCasaDelegate.value = false
                    actions.onReconecteazaCasa()
                }) { Text("Reconectează", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { arataCasaDelegate.value = false }) { Text("Închide", fontWeight = FontWeight.Bold) } },
            title = { Text("Starea casei", fontWeight = FontWeight.Bold) },
            text = { CasaStareBanda(stareCasa, motivCasa, Modifier.fillMaxWidth()) },
        )
    }

    // Interogare pret
    if (interogareDelegate.value) {
        // Picking a product with a quantity adds it through onProductWithQty without closing the
        // dialog; only onDismiss clears the flag.
        InterogarePretDialog(
            catalog = state.catalog,
            categorii = state.categories,
            config = config,
            onAdauga = { produs, qty -> actions.onProductWithQty(produs, qty) },
            onDismiss = { interogareDelegate.value = false },
        )
    }

    // Discount % + Bacșiș
    if (discountDelegate.value) {
        // The tip base is subtotal minus discount. For example, a subtotal of 100 with a discount
        // of 10 passes 90 as bazaBacsis.
        DiscountDialog(
            config = config,
            linii = state.lines,
            procentBon = state.manualDiscountPercent,
            onDismiss = { discountDelegate.value = false },
            onDiscountBon = actions.onDiscountBon,
            onDiscountLinie = actions.onDiscountLinie,
            onStergeToate = actions.onStergeDiscounturi,
            bacsis = state.bacsis,
            bazaBacsis = totals.subtotal - totals.discount,
            onBacsis = actions.onBacsis,
        )
    }

    // Încasare
    if (incaseazaDelegate.value && state.lines.isNotEmpty()) {
        // Requires both the flag and a non-empty cart. If the lines become empty while the flag is
        // still true, the dialog hides but the flag stays set, so it shows again once a line is
        // added. Confirm clears the flag before forwarding the payment, the invoice choice and
        // cif.
        PaymentDialog(
            config = config,
            totalBon = totals.total,
            onDismiss = { incaseazaDelegate.value = false },
            onConfirma = { plata, factura, cif ->
                incaseazaDelegate.value = false
                actions.onPlata(plata, factura, cif)
            },
        )
    }

    // Receives the cart lines and the trimisTejghea flag; its two callbacks go straight to
    // actions.
    RandComanda(
        linii = state.lines,
        trimis = state.trimisTejghea,
        onTrimite = actions.onTrimiteComanda,
        onSecundar = actions.onTiparesteNota,
    )

    // Butoane Discount / Interogare / Încasează
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One dialog covers both discounts and tips, so the % button shows when either option is
        // enabled in config.
        if (config.discountsEnabled || config.bacsisActiv) {
            PosOutlinedButton(
                onClick = { discountDelegate.value = true },
                modifier = Modifier.size(60.dp)
            ) { Text("%", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        }
        // Unlike the % button, the price lookup button has no config condition and is always
        // shown.
        PosOutlinedButton(
            onClick = { interogareDelegate.value = true },
            modifier = Modifier.size(60.dp)
        ) { Text("⊘", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        // Disabled on an empty cart, which matches the lines check that guards PaymentDialog.
        // weight(1f) makes it take whatever width is left after the fixed 60 dp squares and the 9
        // dp gaps.
        Button(
            onClick = { incaseazaDelegate.value = true },
            enabled = state.lines.isNotEmpty(),
            modifier = Modifier
                .weight(1f)
                .height(60.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = status.success,
                contentColor = status.onSuccess
            ),
        ) {
            Text(
                "Încasează",
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp, maxLines = 1
            )
        }
    }
}
