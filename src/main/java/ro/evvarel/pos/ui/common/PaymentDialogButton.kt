package ro.evvarel.pos.ui.common

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.net.ClientFactura

// Buton principal: „Încasează + total" (bon) sau „Facturează + total" (factură).
private class PaymentDialogButton(
    private val onConfirma: (Plata, ClientFactura?, String?) -> Unit,
    private val plata: Plata,
    private val prea: Boolean,
    private val lipsa: Boolean,
    private val nimicTastat: Boolean,
    private val facturaState: MutableState<Boolean>,
    private val clientState: MutableState<ClientFactura>,
    private val cifBonState: MutableState<String>,
    private val necesar: Long,
    private val moneda: String,
) {
    /**
     * Enabled only when the amount is neither too much nor too little, something was typed, and in
     * invoice mode the client data is valid. So onConfirma never receives an invalid client.
     */
    @Composable
    operator fun invoke() {
        // CIF-ul de pe bon se trimite doar când factura e OPRITĂ și câmpul nu e gol.
        Button(
            onClick = {
                // Datele de facturare se trimit doar dacă toggle-ul „factură" e pornit.
                val client = if (facturaState.value) clientState.value else null
                val cif = cifBonState.value.trim().takeIf { !facturaState.value && it.isNotBlank() }
                onConfirma(plata, client, cif)
            },
            enabled = !prea && !lipsa && !nimicTastat && (!facturaState.value || clientState.value.valid),
            shape = FormaButon,
        ) {
            // The label follows the toggle, and the amount shown is necesar, not what was typed.
            Text(
                "${if (facturaState.value) "Facturează" else "Încasează"} ${format(Money(necesar), moneda)}",
            )
        }
    }
}
