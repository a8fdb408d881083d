/*
 * Shows the checkout dialog for one receipt and reports the chosen payment, the invoice buyer data
 * and an optional buyer tax code through onConfirma. Each recomposition turns the raw text of the
 * amount fields into Money and asks CalculPlata for a Plata. It then derives the amount due, the
 * over or short amounts in combined mode, and the change for cash. Typing on card or vouchers
 * rewrites the cash field, so the three combined fields stay in sync without a separate model. A
 * company lookup runs in the composition's coroutine scope and fills the invoice fields. Private
 * helpers handle the mode tiles, label and amount rows, and parsing and formatting of amounts.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlinx.coroutines.launch

import ro.evvarel.pos.config.CalculPlata
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.net.Anaf
import ro.evvarel.pos.net.ClientFactura

/** Modul de plată din dialog care corespunde unui mijloc de plată. */
fun Tender.laModPlata(): ModPlata = when (this) {
    Tender.CASH -> ModPlata.NUMERAR
    // Card and mobile share one dialog mode, so a mobile tender opens on the card tile and is
    // confirmed as whatever CalculPlata.simpla builds for Tender.CARD.
    Tender.CARD, Tender.MOBILE -> ModPlata.CARD
    Tender.VOUCHER -> ModPlata.TICHETE
}

/**
 * Dialogul de încasare: numerar, card, tichete sau combinat. La combinat,
 * tot ce e de acoperit pornește pe numerar; ce se tastează pe card/tichete
 * se scade singur din numerar.
 */
@Composable
fun PaymentDialog(
    config: PosConfig,
    totalBon: Money,
    onDismiss: () -> Unit,
    /** Plata, datele clientului pentru factură și CIF-ul pentru bonul fiscal. */
    onConfirma: (Plata, ClientFactura, String) -> Unit,
    /** Modul cu care se deschide dialogul; implicit numerar. */
    plata: ModPlata? = null,
    /** Adresa serviciului ANAF pentru căutarea firmei după CUI. */
    anafUrl: String = Anaf.adresa,
) {
    // remember has no keys, so the plata argument only sets the starting mode; changing it while
    // the dialog stays on screen does not switch the mode.
    var mod by remember { mutableStateOf(plata ?: ModPlata.NUMERAR) }
    // Amount fields keep the raw typed text; every recomposition parses it again with sumaDinText,
    // so an unreadable entry counts as zero rather than failing.
    var textNumerar by remember { mutableStateOf("") }
    var textCard by remember { mutableStateOf("") }
    var textTichete by remember { mutableStateOf("") }
    var textPrimit by remember { mutableStateOf("") }
    var facturaVisible by remember { mutableStateOf(false) }
    // Invoice data survives switching to fiscal receipt and back, because only the confirm call
    // replaces it with an empty ClientFactura.
    var client by remember { mutableStateOf(ClientFactura()) }
    // While true, the search button is disabled and shows a spinner, so a second lookup cannot
    // start before the first finishes.
    var anafCauta by remember { mutableStateOf(false) }
    var anafMesaj by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // CIF-ul cumpărătorului pentru bonul fiscal: opțional, maximum 15 caractere.
    var cifBon by remember { mutableStateOf("") }

    val moneda = config.currency
    // Upper bound for the cash field in combined mode, used both for the prefill and for
    // numerarRamas when card or vouchers change.
    val maxNumerar = CalculPlata.deAcoperit(config, totalBon)
    val sumaNumerar = sumaDinText(textNumerar)
    val sumaCard = sumaDinText(textCard)
    val sumaTichete = sumaDinText(textTichete)
    // Single modes ignore the typed amounts; only COMBINAT passes the three parsed sums to
    // CalculPlata.dinSume.
    val plata = when (mod) {
        ModPlata.NUMERAR -> CalculPlata.simpla(config, totalBon, Tender.CASH)
        ModPlata.CARD -> CalculPlata.simpla(config, totalBon, Tender.CARD)
        ModPlata.TICHETE -> CalculPlata.simpla(config, totalBon, Tender.VOUCHER)
        ModPlata.COMBINAT -> CalculPlata.dinSume(config, totalBon, sumaNumerar, sumaCard, sumaTichete)
    }
    // The amount shown as due is the receipt total plus the fees reported by the chosen Plata, so
    // it changes with the mode.
    val deIncasat = totalBon + plata.taxe

    // La combinat, cu toate câmpurile goale, tot ce e de acoperit pornește pe numerar.
    LaunchedEffect(mod, maxNumerar) {
        // Keyed on mode and maxNumerar, this runs on entering combined mode or when the amount to
        // cover changes. It prefills cash only when all three fields are blank, so amounts already
        // typed are kept when the user switches modes and comes back. textSuma writes the value
        // with a dot, for example 4230 cents as "42.30", which sumaDinText reads back unchanged.
        if (mod == ModPlata.COMBINAT && textNumerar.isBlank()
            && textCard.isBlank() && textTichete.isBlank()) {
            textNumerar = textSuma(maxNumerar)
        }
    }

    // Positive means the typed amounts exceed what is due, negative means something is still
    // missing; for example, 50.00 collected against 42.30 due gives 7.70 over.
    val diferenta = plata.incasat - deIncasat
    val depasit = mod == ModPlata.COMBINAT && diferenta > Money.ZERO
    val lipsa = mod == ModPlata.COMBINAT && diferenta < Money.ZERO
    // True when the combined amounts add up to nothing. Together with depasit, lipsa and a blank
    // company name on an invoice, it disables the confirm button.
    val arTrebuiSuma = mod == ModPlata.COMBINAT && plata.incasat <= Money.ZERO
    val primit = sumaDinText(textPrimit)
    // Change is measured against plata.incasat, not against the displayed amount due; for example,
    // 50.00 received on 42.30 collected gives 7.70.
    val rest = primit - plata.incasat

    // Dismissing by tapping outside and the cancel button both call onDismiss, so the caller
    // cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Încasare") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Bon fiscal sau factură.
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                ) {
                    // The two segments only toggle facturaVisible; they decide which buyer fields
                    // are shown and what onConfirma receives.
                    SegmentedButton(
                        selected = !facturaVisible,
                        onClick = { facturaVisible = false },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                        label = { Text("Bon fiscal") },
                    )
                    SegmentedButton(
                        selected = facturaVisible,
                        onClick = { facturaVisible = true },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                        label = { Text("Factură") },
                    )
                }

                // Câte un buton mare pentru fiecare mod de plată.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tiles follow the declaration order of ModPlata.entries and share the row
                    // equally through weight.
                    ModPlata.entries.forEach { m ->
                        ButonMod(
                            mod = m,
                            selectat = mod == m,
                            onClick = { mod = m },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                HorizontalDivider(Modifier.padding(vertical = 10.dp))
                RandSuma("Total bon", totalBon, moneda)
                // Each fee row appears only when its amount is above zero, so a plain receipt
                // shows just the total and the amount due.
                if (plata.taxaProcesare > Money.ZERO) {
                    RandSuma("Taxă procesare", plata.taxaProcesare, moneda)
                }
                if (plata.taxaTransport > Money.ZERO) {
                    RandSuma("Taxă transport", plata.taxaTransport, moneda)
                }
                if (plata.taxaAmbalare > Money.ZERO) {
                    RandSuma("Taxă ambalare", plata.taxaAmbalare, moneda)
                }
                if (plata.taxaCard > Money.ZERO) {
                    RandSuma("Comision card (${config.taxaCard.descrie(moneda)})", plata.taxaCard, moneda)
                }
                HorizontalDivider(Modifier.padding(vertical = 10.dp))
                RandSuma("De încasat", deIncasat, moneda, gras = true)

                // The combined fields are shown only in COMBINAT, and only that mode feeds their
                // sums into the calculation.
                if (mod == ModPlata.COMBINAT) {
                    Column(
                        modifier = Modifier.padding(top = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Tot bonul e pe numerar. Scrie cât se dă pe card sau în tichete, " +
                                "iar numerarul scade singur.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Editing cash directly changes neither card nor vouchers, which is how
                        // the user can create an over or short amount.
                        CampCuTastatura(
                            value = textNumerar,
                            onValueChange = { textNumerar = it },
                            label = "Numerar ($moneda)",
                            maxLength = 10,
                            doneLabel = "Gata",
                        )
                        // The new card value comes from the callback argument because sumaCard
                        // still holds the previous composition's parse. Vouchers come from the
                        // current state. For example, 100.00 to cover with 30 on card and 20 in
                        // vouchers sets cash to "50.00"; card above the remainder sets cash to
                        // "0.00".
                        CampCuTastatura(
                            value = textCard,
                            onValueChange = {
                                textCard = it
                                textNumerar = textSuma(
                                    numerarRamas(maxNumerar, sumaDinText(it), sumaTichete),
                                )
                            },
                            label = "Card ($moneda)",
                            maxLength = 10,
                            doneLabel = "Gata",
                        )
                        // Mirrors the card field: the new voucher amount is parsed from the
                        // argument and card is taken from state, and the cash field is then
                        // overwritten.
                        CampCuTastatura(
                            value = textTichete,
                            onValueChange = {
                                textTichete = it
                                textNumerar = textSuma(
                                    numerarRamas(maxNumerar, sumaCard, sumaDinText(it)),
                                )
                            },
                            label = "Tichete ($moneda)",
                            maxLength = 10,
                            doneLabel = "Gata",
                        )
                        // Shows the amount charged to the card, reported by the Plata, only when a
                        // card fee applies.
                        if (plata.taxaCard > Money.ZERO) {
                            RandSuma("Se trage de pe card", plata.card, moneda)
                        }
                        if (depasit) {
                            Text(
                                "Sumele tastate depășesc de încasat cu " +
                                    "${format(diferenta, moneda)}.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The shortfall message is hidden when nothing is entered at all; the
                        // disabled confirm button already covers that case.
                        if (lipsa && !arTrebuiSuma) {
                            Text(
                                "Mai lipsesc ${format(Money(-diferenta.minor), moneda)}.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                if (facturaVisible) {
                    HorizontalDivider(Modifier.padding(vertical = 10.dp))
                    Text(
                        "Datele cumpărătorului se scriu pe factură așa cum le tastezi " +
                            "aici. Factura nu se leagă de fișa clientului din gestiune — " +
                            "programul nu deschide încă lista de clienți spre tabletă.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Column(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // CUI și căutarea firmei după el.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Changing the tax code clears any earlier lookup message, so the
                            // message always refers to the last search.
                            CampCuTastatura(
                                value = client.codFiscal,
                                onValueChange = {
                                    client = client.copy(codFiscal = it)
                                    anafMesaj = null
                                },
                                label = "Cod fiscal (CUI)",
                                maxLength = 20,
                                modifier = Modifier.weight(1f),
                            )
                            // The code is read once at click time, so edits made while the lookup
                            // runs do not change that search. The button is enabled only when the
                            // code has at least one digit and no search is running.
                            FilledTonalIconButton(
                                onClick = {
                                    val cui = client.codFiscal
                                    anafMesaj = null
                                    anafCauta = true
                                    scope.launch {
                                        // A new ClientAnaf is built for every click. Each result
                                        // type either fills the company or sets a message, and
                                        // launching in the remembered scope ends the work if the
                                        // dialog leaves composition.
                                        when (val r = ClientAnaf(anafUrl).cauta(cui)) {
                                            is ClientAnaf.ResultatCautare.Gasit -> {
                                                val f = r.firma
                                                // A match overwrites name, tax code, registration
                                                // number and address with the returned values. City,
                                                // county, account and bank keep what the user typed.
                                                client = client.copy(
                                                    nume = f.nume,
                                                    codFiscal = f.cui,
                                                    nrReg = f.nrRegCom,
                                                    sediu = f.adresa,
                                                )
                                            }
                                            ClientAnaf.ResultatCautare.Negasit ->
                                                anafMesaj = "CUI-ul nu apare la ANAF."
                                            ClientAnaf.ResultatCautare.PrinModem ->
                                                anafMesaj = "Fără internet — firma se tastează manual."
                                            ClientAnaf.ResultatCautare.CerereInvalida ->
                                                anafMesaj = "CUI invalid."
                                        }
                                        // Runs after every handled result, re-enabling the button
                                        // and swapping the spinner back to the search icon.
                                        anafCauta = false
                                    }
                                },
                                enabled = !anafCauta && client.codFiscal.any { it.isDigit() },
                                modifier = Modifier.padding(top = 8.dp).size(56.dp),
                            ) {
                                if (anafCauta) {
                                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                } else {
                                    Icon(Icons.Outlined.Search, "Caută la ANAF")
                                }
                            }
                        }
                        // Lookup messages use the error colour, including the one about having no
                        // internet.
                        anafMesaj?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Each buyer field has its own length cap passed to CampCuTastatura. Only
                        // the company name is needed to confirm an invoice.
                        CampCuTastatura(
                            value = client.nume,
                            onValueChange = { client = client.copy(nume = it) },
                            label = "Denumire firmă",
                            maxLength = 80,
                        )
                        CampCuTastatura(
                            value = client.nrReg,
                            onValueChange = { client = client.copy(nrReg = it) },
                            label = "Nr. reg. comerțului",
                            maxLength = 30,
                        )
                        CampCuTastatura(
                            value = client.sediu,
                            onValueChange = { client = client.copy(sediu = it) },
                            label = "Sediu",
                            maxLength = 120,
                        )
                        CampCuTastatura(
                            value = client.oras,
                            onValueChange = { client = client.copy(oras = it) },
                            label = "Oraș",
                            maxLength = 40,
                        )
                        CampCuTastatura(
                            value = client.judet,
                            onValueChange = { client = client.copy(judet = it) },
                            label = "Județ",
                            maxLength = 40,
                        )
                        CampCuTastatura(
                            value = client.cont,
                            onValueChange = { client = client.copy(cont = it) },
                            label = "Cont IBAN (opțional)",
                            maxLength = 34,
                        )
                        CampCuTastatura(
                            value = client.banca,
                            onValueChange = { client = client.copy(banca = it) },
                            label = "Banca (opțional)",
                            maxLength = 40,
                        )
                    }
                }

                // Fără factură, CIF-ul cumpărătorului poate merge pe bonul fiscal.
                if (!facturaVisible) {
                    // Shown only for a fiscal receipt. The confirm call trims this value and sends
                    // it only in that case, so an invoice always receives an empty string.
                    CampCuTastatura(
                        value = cifBon,
                        onValueChange = { cifBon = it },
                        label = "CIF cumpărător — opțional",
                        maxLength = 15,
                        supportingText = "Completat, se tipărește pe bonul fiscal.",
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }

                // The received amount and change are offered only for cash and do not affect the
                // Plata or the confirm rules.
                if (mod == ModPlata.NUMERAR) {
                    Column(
                        modifier = Modifier.padding(top = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CampCuTastatura(
                            value = textPrimit,
                            onValueChange = { textPrimit = it },
                            label = "Primit ($moneda) — opțional",
                            maxLength = 10,
                            doneLabel = "Gata",
                        )
                        // A blank or zero received amount shows no row; otherwise the row shows
                        // change, or how much is still owed.
                        if (primit > Money.ZERO) {
                            if (rest >= Money.ZERO) {
                                RandSuma("Rest", rest, moneda, gras = true)
                            } else {
                                // rest is negative here and is negated for display; for example,
                                // 40.00 received on 42.30 shows 2.30 still owed.
                                RandSuma("Mai trebuie", Money(-rest.minor), moneda, gras = true)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            val blocatAfirmativ = (facturaVisible && client.nume.isBlank()) ||
                arTrebuiSuma || depasit || lipsa
            Button(
                onClick = {
                    onConfirma(
                        plata,
                        if (facturaVisible) client else ClientFactura(),
                        cifBon.trim().takeIf { !facturaVisible } ?: "",
                    )
                },
                enabled = !blocatAfirmativ,
            ) {
                // An invoice shows a fixed label, while a receipt shows the amount due in the
                // label so the cashier sees the total on the button.
                Text(if (facturaVisible) "Emite factură" else "Încasează ${format(deIncasat, moneda)}")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Renunță") }
        },
    )
}

/** Buton mare pentru un mod de plată; cel selectat are fundal și contur evidențiate. */
@Composable
private fun ButonMod(
    mod: ModPlata,
    selectat: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tile content is built as a composable lambda and passed as the Surface content: an icon
    // above the mode label.
    val corp = @Composable {
        Column(
            Modifier.padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(mod.icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Text(
                mod.eticheta,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
    // The selected tile gets a thicker border in the primary colour; the others get a thin
    // outline.
    val contur = if (selectat) BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    // A clickable Surface makes the whole tile the touch target, and its fill colour also marks
    // the selection. A fixed 70 dp height keeps all tiles level even when a label wraps; the width
    // comes from the caller's weight.
    Surface(
        onClick = onClick, modifier = modifier.height(70.dp), shape = FormaButon,
        color = if (selectat) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        },
        border = contur, content = corp,
    )
}

/**
 * Draws a label on the left and a formatted amount on the right. gras switches both to the larger
 * title style and bolds the amount, which is used for totals and change.
 */
@Composable
private fun RandSuma(
    label: String,
    suma: Money,
    moneda: String,
    gras: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width, pushing the amount to the right edge of the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = if (gras) {
                MaterialTheme.typography.titleMedium
            } else {
                MaterialTheme.typography.bodyMedium
            },
            color = if (gras) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // The amount uses the shared format helper with the currency code passed in, so every row
        // formats the same way.
        Text(
            format(suma, moneda),
            style = if (gras) {
                MaterialTheme.typography.titleMedium
            } else {
                MaterialTheme.typography.bodyMedium
            },
            fontWeight = if (gras) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** Suma ca text pentru un câmp de sumă: două zecimale, cu punct zecimal. */
private fun textSuma(suma: Money): String =
    String.format(Locale.US, "%.2f", suma.minor / 100.0)

/** Parsează ce se tastează într-un câmp de sumă; virgula e luată drept punct zecimal.
 * Gol sau ilizibil → 0. */
private fun sumaDinText(text: String): Money {
    // Accepts a comma as the decimal separator; for example, " 12,5 " becomes "12.5".
    val normalizat = text.trim().replace(',', '.')
    // Empty or unparseable text gives Money.ZERO, so a half-typed entry such as "." counts as zero
    // instead of throwing.
    return if (normalizat.isEmpty()) Money.ZERO else normalizat.toDoubleOrNull()?.let { Money.of(it) } ?: Money.ZERO
}

/** Cât mai trebuie numerar: ce rămâne din de plătit după card și tichete. */
private fun numerarRamas(deAcoperit: Money, card: Money, tichete: Money): Money {
    // The remainder is clamped at zero; for example, 100.00 to cover with 80 on card and 40 in
    // vouchers gives 0.00 cash, and the excess shows up as depasit.
    val ramas = deAcoperit - card - tichete
    return if (ramas > Money.ZERO) ramas else Money.ZERO
}
