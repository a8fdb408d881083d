/*
 * Shows a dialog that applies a percentage discount to the whole receipt or to one cart line, and
 * a second dialog for choosing a tip. DiscountDialog keeps its own remembered state: the target,
 * the chosen line, the typed text and whether tip mode is on. When tip mode is on it composes
 * BacsisDialog instead and returns before building the discount UI. Both dialogs report changes
 * only through the caller's callbacks. Applying a quick percent, clearing or picking a tip calls
 * the callback first and onDismiss right after.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.formatPercent
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine

/** Dialogul de discount pe bon sau pe linie; cu bacșișul activ oferă și
 *  intrarea spre dialogul de bacșiș. */
@Composable
fun DiscountDialog(
    config: PosConfig,
    linii: List<CartLine>,
    /** Discountul-bon curent. */
    procentBon: Double,
    onDismiss: () -> Unit,
    onDiscountBon: (Double) -> Unit,
    onDiscountLinie: (Long, Double) -> Unit,
    onStergeToate: () -> Unit,
    bacsis: Bacsis? = null,
    bazaBacsis: Money = Money.ZERO,
    onBacsis: ((Bacsis?) -> Unit)? = null,
) {
    // The tip entry exists only when the caller passed onBacsis and the config enables tips, so a
    // null onBacsis hides it whatever the config says.
    val bacsisEnabled = onBacsis != null && config.bacsisActiv
    // Doar bacșiș → se deschide direct dialogul de bacșiș. Cu discounturile
    // active se deschide întâi dialogul de discount; bacșișul rămâne un
    // buton acolo.
    var bacsisMode by remember { mutableStateOf(bacsisEnabled && !config.discountsEnabled) }
    // The onBacsis null check also lets it be passed on as non-null. Setting bacsisMode
    // (initially, from the button, or back from BacsisDialog) takes effect on the next
    // recomposition through this branch.
    if (bacsisMode && onBacsis != null) {
        BacsisDialog(
            config, bacsis, bazaBacsis, onDismiss, onBacsis,
            if (config.discountsEnabled) ({ bacsisMode = false }) else null,
        )
        return
    }
    // Liniile asociate nu primesc discount separat.
    val selectabile = linii.filter { !it.eAsociat }
    // Fără linii eligibile pornește pe discountul de bon.
    var tinta by remember {
        // Chosen once when first composed. An empty selectable list starts on BON, so the quick
        // buttons stay usable.
        mutableStateOf(if (selectabile.isEmpty()) TintaDiscount.BON else TintaDiscount.LINIE)
    }
    // Defaults to the id of the last selectable line, or null when there is none. Because this is
    // remembered, the id can later point to a line that no longer exists.
    var liniaAleasa by remember { mutableStateOf(selectabile.lastOrNull()?.id) }
    var text by remember { mutableStateOf("") }

    // Resolves the remembered id against the current lines. If that line is gone, it falls back to
    // the last selectable line, and to null only when no line is selectable.
    val linia = liniaAleasa.let { id -> selectabile.find { it.id == id } } ?: selectabile.lastOrNull()
    // The percent already applied to the current target. It decides whether the clear button is
    // shown.
    val curent = when (tinta) {
        TintaDiscount.BON -> procentBon
        TintaDiscount.LINIE -> linia?.discountProcent ?: 0.0
    }
    // Counts only selectable lines. For example, a procentBon of 0 and two lines at 10% give 2,
    // which makes discountManual true.
    val liniiReduse = selectabile.count { it.discountProcent > 0.0 }
    val discountManual = procentBon > 0.0 || liniiReduse > 0
    // Discounturile deja aplicate pe toate liniile, afișate în rezumat.
    val discountTotal = linii.fold(Money.ZERO) { suma, linie -> suma + linie.discount }
    // Accepts a comma as the decimal separator, so " 12,5 " becomes 12.5. Text that is not a
    // number gives null. The value is not clamped here, only flagged by isError below.
    val procentLiber = text.trim().replace(',', '.').toDoubleOrNull()
    // Routes the percent to the bill or line callback, then closes. On the LINIE target with no
    // line, nothing is applied but the dialog still closes.
    val aplica: (Double) -> Unit = { procent ->
        when (tinta) {
            TintaDiscount.BON -> onDiscountBon(procent)
            TintaDiscount.LINIE -> linia?.let { onDiscountLinie(it.id, procent) }
        }
        onDismiss()
    }

    // tinta and linia reach the confirm button as lambdas or current values, so it acts on
    // whatever target is selected at click time.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            DiscountConfirmButton(
                procentLiber = procentLiber,
                linia = linia,
                onDiscountLinie = onDiscountLinie,
                onDiscountBon = onDiscountBon,
                onDismiss = onDismiss,
                tinta = { tinta },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { DiscountDismissLabel() }
        },
        title = { DiscountTitle() },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 540.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Sets tip mode. The next recomposition then enters the early branch and shows
                // BacsisDialog in place of this dialog.
                if (bacsisEnabled) {
                    PosOutlinedButton(
                        onClick = { bacsisMode = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                    ) {
                        // When a tip is set, the button also shows its current amount or percent.
                        Text(if (bacsis != null) "Bacșiș: ${descriereBacsis(bacsis, bazaBacsis, config)}" else "Bacșiș")
                    }
                }
                // The summary with the clear-all action appears if any manual percent exists or
                // the summed line discounts are above zero.
                if (discountManual || discountTotal > Money.ZERO) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        DiscountSummary(
                            procentBon = procentBon,
                            liniiReduse = liniiReduse,
                            discountTotal = discountTotal,
                            config = config,
                            discountManual = discountManual,
                            onStergeToate = onStergeToate,
                            onDismiss = onDismiss,
                        )
                    }
                }
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    DiscountTypeChoices(selectabile = selectabile, tinta = { tinta }, onTinta = { tinta = it })
                }
                // Lista de articole, într-un card cu înălțime limitată.
                when {
                    // BON is checked first, so the whole-bill hint shows even with an empty cart.
                    // The empty-cart text is reached only on the LINIE target.
                    tinta == TintaDiscount.BON ->
                        Text(
                            "Se aplică pe toate articolele de pe bon.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    selectabile.isEmpty() ->
                        Text(
                            "Bonul e gol.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    else ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 190.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surface,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        ) {
                            // The line list reads and changes the selection through lambdas over
                            // this dialog's state. The choice persists while the dialog stays
                            // open.
                            DiscountLineList(
                                selectabile = selectabile,
                                linia = { linia },
                                liniaAleasa = { liniaAleasa },
                                onLiniaAleasa = { liniaAleasa = it },
                                config = config,
                            )
                        }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
                // Procente rapide: se aplică imediat, fără confirmare.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each quick percent goes straight through aplica, with no confirmation and
                    // without reading the text field.
                    for (p in listOf(5.0, 10.0, 15.0)) {
                        // Disabled only on the LINIE target when no selectable line resolves,
                        // because aplica would have nothing to send there.
                        val enabled = tinta == TintaDiscount.BON || linia != null
                        PosOutlinedButton(
                            onClick = { aplica(p) },
                            modifier = Modifier
                                .weight(1f)
                                .height(56.dp),
                            enabled = enabled,
                        ) {
                            Text(formatPercent(p))
                        }
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { DiscountFieldLabel() },
                    suffix = { Text("%") },
                    isError = procentLiber != null && (procentLiber < 0.0 || procentLiber > 100.0),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Scoaterea discountului apare doar când există unul.
                if (curent > 0.0) {
                    // Applies 0.0 to the current target through the same path as a percent, which
                    // also closes the dialog.
                    TextButton(onClick = { aplica(0.0) }) {
                        DiscountClearLabel(tinta)
                    }
                }
            }
        },
    )
}

/** Reducerea unei linii: diferența brut − total, niciodată negativă. */
fun reducereLinie(linie: CartLine): Money = maxOf(Money.ZERO, linie.brut - linie.total)

/**
 * A positive fixed amount takes precedence and is shown alone. Otherwise the percent is shown with
 * the value it yields on the base, as "10% · " followed by that formatted value.
 */
private fun descriereBacsis(b: Bacsis, baza: Money, config: PosConfig): String =
    if (b.suma > Money.ZERO) b.suma.format(config.currency)
    else formatPercent(b.procent) + " · " + b.valoare(baza).format(config.currency)

/** Bacșiș: procentele configurate, calculate din bază, sau o sumă liberă. */
@Composable
private fun BacsisDialog(
    config: PosConfig,
    bacsis: Bacsis?,
    baza: Money,
    onDismiss: () -> Unit,
    onBacsis: (Bacsis?) -> Unit,
    onDiscount: (() -> Unit)?,
) {
    // The field is prefilled only for fixed-amount tips, from minor units with two decimals and a
    // comma: minor 1250 gives "12,50". A percent tip leaves it empty.
    var text by remember { mutableStateOf(if (bacsis != null && bacsis.suma > Money.ZERO) "%.2f".format(bacsis.suma.minor / 100.0).replace('.', ',') else "") }
    // Zero, negative or unparseable input becomes null, which disables confirm. Only a positive
    // typed amount can create a fixed tip.
    val suma = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PosButton(
                onClick = { suma?.let { onBacsis(Bacsis(suma = Money.of(it))); onDismiss() } },
                enabled = suma != null,
            ) { BacsisConfirmLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { DiscountDismissLabel() }
        },
        title = { BacsisTitle() },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 540.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Îl alege clientul. Apare pe bonul fiscal ca articol separat, „Bacșiș”, fără TVA.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Întoarcere la dialogul de discount, doar când discounturile sunt active.
                if (onDiscount != null) {
                    // Calls back into the parent, which turns tip mode off so the discount dialog
                    // is composed again.
                    TextButton(onClick = onDiscount) { BacsisDiscountLabel() }
                }
                // Splits the configured percents into rows of at most three; five percents give
                // rows of three and two. An empty list shows no rows.
                for (row in config.bacsisProcente.chunked(3)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (p in row) {
                            // A button is marked selected only for a percent tip (suma equal to
                            // ZERO) whose percent equals p. A fixed-amount tip marks no button.
                            val selectat = bacsis != null && bacsis.suma == Money.ZERO && bacsis.procent == p.toDouble()
                            // The label is shared by both button styles. It shows the percent and
                            // the amount it yields on the base.
                            val buton: @Composable () -> Unit = {
                                Text("${formatPercent(p.toDouble())} · ${Bacsis(p.toDouble()).valoare(baza).format(config.currency)}")
                            }
                            // Procentul ales deja apare plin, celelalte conturate.
                            if (selectat) {
                                // Choosing a percent replaces any fixed amount with a percent-only
                                // Bacsis and closes the dialog.
                                PosButton(
                                    onClick = { onBacsis(Bacsis(p.toDouble())); onDismiss() },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(64.dp),
                                ) { buton() }
                            } else {
                                // Same action as the filled button; only the appearance differs.
                                PosOutlinedButton(
                                    onClick = { onBacsis(Bacsis(p.toDouble())); onDismiss() },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(64.dp),
                                ) { buton() }
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { BacsisFieldLabel() },
                    suffix = { Text(config.currency) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // The clear action appears only when a tip exists. It sends null to remove the
                // tip, then closes.
                if (bacsis != null) {
                    TextButton(onClick = { onBacsis(null); onDismiss() }) {
                        BacsisClearLabel()
                    }
                }
            }
        },
    )
}
