/*
 * Renders the point-of-sale receipt panel entirely from state passed in by the caller. Top to
 * bottom, it shows a header with either a title or a row of receipt-number buttons, an optional
 * deletion-mode banner, a lazily scrolled list of cart lines, then totals in a compact or detailed
 * layout, followed by caller-supplied actions. It holds no cart data of its own: every quantity
 * step, deletion, receipt switch or note edit is reported upward through callbacks and comes back
 * as new lines and totals. The only local state is the scroll position, the previous line count
 * used for auto-scrolling, and the line whose note dialog is open.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.formatPercent
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals

/** Observații rapide pentru bucătărie, oferite ca chipuri în dialogul de observații. */
private val OBSERVATII_RAPIDE = listOf(
    "Fără gheață", "Fără zahăr", "Fără ceapă", "Fără usturoi", "Picant",
    "Nepicant", "Bine făcut", "În sânge", "Sos separat", "La pachet", "Urgent",
)

/**
 * Panoul bonului: antet (titlu sau comutator de bonuri), liniile bonului,
 * totalurile (compacte sau detaliate) și acțiunile de sub ele.
 */
@Composable
fun CartPanel(
    title: String,
    subtitle: String,
    lines: List<CartLine>,
    totals: CartTotals,
    config: PosConfig,
    modifier: Modifier = Modifier,
    onQtyChange: (Long, Int) -> Unit = { _, _ -> },
    // Multi-bon: dacă lista nu e goală, antetul afișează comutatorul de bonuri în locul titlului.
    bonuri: List<Int> = emptyList(),
    bonActiv: Int = 1,
    onSelectBon: (Int) -> Unit = {},
    // Mod ștergere: banda de avertizare și butonul de ștergere pe liniile principale.
    modStergere: Boolean = false,
    onStergeLinia: (Long) -> Unit = {},
    headerTrailing: (@Composable () -> Unit)? = null,
    totalMare: Boolean = true,
    totaluriCompacte: Boolean = false,
    // Observații pe linie: apăsarea lungă pe o linie deschide dialogul. null = fără dialog.
    onObservatie: ((Long, String?) -> Unit)? = null,
    // Acțiunile afișate sub totaluri.
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    // Remembered at this level rather than inside the LazyColumn, so the effect below can scroll
    // it and it persists while the empty placeholder is shown instead of the list.
    val listaLinii = rememberLazyListState()
    // Holds the line captured at long-press time, and the dialog is shown while this is non-null
    // and a note callback exists. The dialog works on this captured copy, not on later updates of
    // the same line, and saving reports only its id. If onObservatie is null while this is set,
    // nothing is shown, but the value stays, so the dialog reappears once a callback is passed
    // again.
    var liniaObservatii by remember { mutableStateOf<CartLine?>(null) }
    liniaObservatii?.let { linia ->
        if (onObservatie != null) {
            // Both outcomes clear the captured line, which removes the dialog on the next
            // composition; saving forwards the line id with the new note, or null to remove it.
            ObservatieDialog(
                linie = linia,
                onSalveaza = { onObservatie(linia.id, it); liniaObservatii = null },
                onRenunta = { liniaObservatii = null },
            )
        }
    }
    // Starts at the current size, so the first run of the effect sees no growth and the list does
    // not scroll when the panel is first displayed.
    var cateErau by remember { mutableStateOf(lines.size) }

    // La adăugarea unei linii noi, lista derulează animat către ultima linie.
    // Doar la creștere, nu și la scădere.
    LaunchedEffect(lines.size) {
        // The comparison uses the count from before the overwrite on the next line. For example, 3
        // lines becoming 4 scrolls to index 3, while 4 becoming 2 only updates the count. Growth
        // means at least one line, so lastIndex is never -1 here. A replacement that keeps the
        // size the same does not restart the effect and does not scroll.
        val aCrescut = lines.size > cateErau
        cateErau = lines.size
        if (aCrescut) listaLinii.animateScrollToItem(lines.lastIndex)
    }

    Surface(modifier = modifier, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize()) {
            // Head
            Column(Modifier.padding(start = 18.dp, top = 16.dp, end = 12.dp, bottom = 12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty receipt list means single-receipt mode, where only the title is
                    // shown. Otherwise the title is dropped and one button per number is shown,
                    // highlighted when it equals bonActiv.
                    if (bonuri.isEmpty()) {
                        Text(title, style = MaterialTheme.typography.titleLarge)
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            bonuri.forEach { numar ->
                                BonButton(
                                    numar = numar,
                                    selectat = numar == bonActiv,
                                    onClick = { onSelectBon(numar) },
                                )
                            }
                        }
                    }
                    // Placed after the title or switcher; SpaceBetween pushes it to the right edge
                    // of the header row.
                    headerTrailing?.invoke()
                }
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The banner only signals the mode; the delete buttons themselves are added per row in
            // CartLineRow.
            if (modStergere) {
                // Banda roșie a modului de ștergere.
                Surface(
                    Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        "MOD STERGERE — se va bifa anulare fiscală pe bon",
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // Items
            if (lines.isEmpty()) {
                // Weight 1 lets the placeholder take the same remaining height the list would, so
                // the totals stay at the bottom either way.
                EmptyCart(Modifier.weight(1f))
            } else {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    state = listaLinii,
                ) {
                    // Keying by line id keeps each row's remembered state and the scroll position
                    // attached to the right line when lines are removed or reordered; LazyColumn
                    // rejects duplicate keys, so ids must be unique. When onObservatie is null,
                    // rows get a null long-press handler and skip gesture detection entirely.
                    items(lines, key = { it.id }) { line ->
                        CartLineRow(
                            line = line,
                            config = config,
                            onQtyChange = onQtyChange,
                            modStergere = modStergere,
                            onStergeLinia = onStergeLinia,
                            onTineApasat = onObservatie?.let { { liniaObservatii = line } },
                        )
                    }
                }
            }

            // Totaluri (compacte sau detaliate) + acțiuni.
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                Column {
                    // Compact mode replaces the whole detailed block, including its own Total row,
                    // with TotaluriCompacte.
                    if (totaluriCompacte) {
                        TotaluriCompacte(totals, config)
                    } else {
                        Column(Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 4.dp)) {
                            // Discount, service and tip rows appear only for amounts above zero.
                            // Unlike the compact layout, no fallback VAT line is shown when there
                            // are no VAT entries, so only Total remains.
                            if (totals.discount > Money.ZERO) {
                                TotalRow("Discount", totals.discount, config)
                            }
                            if (totals.serviceCharge > Money.ZERO) {
                                TotalRow("Serviciu", totals.serviceCharge, config)
                            }
                            if (totals.bacsis > Money.ZERO) {
                                TotalRow("Bacșiș", totals.bacsis, config)
                            }
                            totals.vatByClass.forEach { (clasa, suma) ->
                                TotalRow("TVA ${config.vatLabel(clasa)}", suma, config)
                            }
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // totalMare changes only the text styles, picking a larger pair
                                // for both the label and the amount.
                                Text(
                                    "Total",
                                    style = if (totalMare) MaterialTheme.typography.titleLarge
                                        else MaterialTheme.typography.titleMedium,
                                )
                                Text(
                                    totals.total.format(config.currency),
                                    style = if (totalMare) MaterialTheme.typography.headlineSmall
                                        else MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    // Actions follow the totals in both layouts and run in this Column's scope, so
                    // they can use ColumnScope modifiers such as weight.
                    actions()
                }
            }
        }
    }
}

/** Etichetă TVA scurtată pentru rândul compact: peste [maxim] caractere se taie cu „…". */
private fun scurt(eticheta: String, maxim: Int = 10): String =
    if (eticheta.length > maxim) eticheta.take(maxim - 1).trimEnd() + "…" else eticheta

/** Totaluri compacte: discount, serviciu, bacșiș și TVA într-un singur text + rândul Total. */
@Composable
private fun TotaluriCompacte(totals: CartTotals, config: PosConfig) {
    Column(Modifier.padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 8.dp)) {
        // Builds one summary string from the non-zero extras and every VAT entry, joined with a
        // spaced middle dot. For example, a discount plus two VAT classes gives three parts, with
        // the discount first. The minus sign before the discount is added as text, and the
        // discount is positive whenever it is shown.
        val randTva = buildList {
            if (totals.discount > Money.ZERO) {
                add("Discount −" + totals.discount.format(config.currency))
            }
            if (totals.serviceCharge > Money.ZERO) {
                add("Serviciu " + totals.serviceCharge.format(config.currency))
            }
            if (totals.bacsis > Money.ZERO) {
                add("Bacșiș " + totals.bacsis.format(config.currency))
            }
            // With no VAT entries, a literal "TVA 0%" part is still added, so the summary never
            // ends up empty, even when there are no extras.
            if (totals.vatByClass.isEmpty()) {
                add("TVA 0%")
            } else {
                // Each label passes through scurt, which keeps labels of up to 10 characters.
                // Longer ones are cut to 9, trailing spaces are trimmed and an ellipsis is added:
                // "Standard rate" (13 characters) becomes "Standard…".
                totals.vatByClass.forEach { (clasa, suma) ->
                    add("TVA ${scurt(config.vatLabel(clasa))} ${suma.format(config.currency)}")
                }
            }
        }.joinToString("  ·  ")
        // Limited to two lines, so many VAT classes cannot push the Total row further down.
        Text(
            randTva,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
        )
        // Suma totală e mai mare decât eticheta, ca element de atenție.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sizes are fixed here; totalMare has no effect on the compact layout.
            Text("Total", style = MaterialTheme.typography.titleMedium)
            Text(
                totals.total.format(config.currency),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * One label/amount pair of the detailed totals, with both texts in the muted onSurfaceVariant
 * color and spread to opposite edges.
 */
@Composable
private fun TotalRow(label: String, amount: Money, config: PosConfig) {
    Row(Modifier.fillMaxWidth().padding(bottom = 7.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(amount.format(config.currency), style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Draws one cart line. Main lines get quantity steppers and, in deletion mode, a delete button.
 * Associated lines (eAsociat) are indented 26dp instead of 6dp and show their quantity read-only,
 * with an "adăugat automat" prefix before the unit price.
 */
@Composable
private fun CartLineRow(
    line: CartLine,
    config: PosConfig,
    onQtyChange: (Long, Int) -> Unit,
    modStergere: Boolean = false,
    onStergeLinia: (Long) -> Unit = {},
    // Apăsare lungă pe linie. null ⇒ fără detectare de gesturi.
    onTineApasat: (() -> Unit)? = null,
) {
    // The gesture block below is keyed only on the line id, so it is not restarted when a new
    // lambda arrives on recomposition. Reading through this updated state makes the long press
    // call the latest callback.
    val tineApasatCurent by rememberUpdatedState(onTineApasat)
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (onTineApasat != null) {
                    // Applied before the padding, so a long press is detected across the whole
                    // row, including its padded area.
                    Modifier.pointerInput(line.id) { detectTapGestures(onLongPress = { tineApasatCurent?.invoke() }) }
                } else {
                    Modifier
                },
            )
            .padding(
                start = if (line.eAsociat) 26.dp else 6.dp,
                top = 8.dp, end = 6.dp, bottom = 8.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Principalul: − / qty / + (un asociat e derivat, nu-i modificăm cantitatea).
        if (!line.eAsociat) {
            // Sends only a step of -1 or +1 with the line id. The row does no clamping, so the
            // caller decides what a step below the current quantity leads to.
            IconButton(onClick = { onQtyChange(line.id, -1) }, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Remove, "Scade")
            }
        }
        Box(
            Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 9.dp, vertical = 5.dp),
        ) {
            Text(
                line.qty.format(),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        if (!line.eAsociat) {
            IconButton(onClick = { onQtyChange(line.id, 1) }, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Add, "Adaugă", tint = MaterialTheme.colorScheme.secondary)
            }
        }
        Column(Modifier.weight(1f)) {
            // Kept to one ellipsized line so that long product names do not push the line total
            // out of the row.
            Text(line.product.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                buildString {
                    if (line.eAsociat) append("adăugat automat · ")
                    append(line.unitPrice.format(config.currency))
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Observația liniei, dacă există.
            line.note?.takeIf { it.isNotBlank() }?.let {
                // Shown only for a non-blank note, prefixed with "›". A whitespace-only note
                // counts as absent, which matches the dialog saving blank text as null.
                Text(
                    "› $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Reducerea aplicată pe linie, cu procentul dacă e cazul.
            val reducereLinie = reducereLinie(line)
            // Shown only for a positive per-line reduction. The percentage is appended in
            // parentheses only when discountProcent is above zero, so a reduction without a
            // percentage shows just the amount.
            if (reducereLinie > Money.ZERO) {
                Text(
                    buildString {
                        append("reducere −")
                        append(reducereLinie.format(config.currency))
                        if (line.discountProcent > 0.0) {
                            append(" (−")
                            append(formatPercent(line.discountProcent))
                            append(")")
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The line total sits to the right of the description column, which takes the remaining
        // width through its weight.
        Text(line.total.format(config.currency), style = MaterialTheme.typography.titleSmall)
        // Only main lines can be deleted; associated lines get no delete button, even in deletion
        // mode.
        if (modStergere && !line.eAsociat) {
            IconButton(onClick = { onStergeLinia(line.id) }, modifier = Modifier.size(40.dp)) {
                Icon(
                    Icons.Default.Delete,
                    "Șterge ${line.product.name}",
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/** Buton 44dp cu numărul bonului. Selectat = primary, altfel surface cu contur. */
@Composable
private fun BonButton(numar: Int, selectat: Boolean, onClick: () -> Unit) {
    val forma = FormaButon
    // A selected button is filled and outlined with primary, so its border blends in. An
    // unselected one uses surface with an outline-colored border, and the number's color switches
    // between onPrimary and onSurface to match.
    val fundal = if (selectat) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.surface
    val contur = if (selectat) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline
    // Passing onClick to Surface makes the whole 44dp square the click target.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        shape = forma,
        color = fundal,
        border = BorderStroke(1.5.dp, contur),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                numar.toString(),
                style = MaterialTheme.typography.titleMedium,
                color = if (selectat) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun EmptyCart(modifier: Modifier = Modifier) {
    // Fills the width given by the parent and the height from the weight passed in, centering the
    // icon and the hint text in that area.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.ShoppingCart, null, Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.outline)
            Text("Bon gol – adaugă produse din grilă\nsau scanează un cod",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center)
        }
    }
}

/** Dialog pentru observația unei linii de bon: text liber + chipuri rapide. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ObservatieDialog(
    linie: CartLine,
    onSalveaza: (String?) -> Unit,
    onRenunta: () -> Unit,
) {
    // Keyed on the line id, so the draft resets to that line's stored note (or empty) when the
    // dialog opens for a different line, and it survives recompositions for the same line.
    var text by remember(linie.id) { mutableStateOf(linie.note ?: "") }
    AlertDialog(
        onDismissRequest = onRenunta,
        title = { Text(linie.product.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ex: fără roșii, bine făcut, sos separat…") },
                    maxLines = 4,
                    minLines = 2,
                )
                // FlowRow wraps the chips onto as many rows as the dialog width needs. For
                // example, tapping "Picant" when the text is "Fără gheață " gives "Fără gheață,
                // Picant", and on blank text it gives just "Picant".
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chipurile rapide completează textul (cu virgulă între ele), nu-l înlocuiesc.
                    OBSERVATII_RAPIDE.forEach { rapida ->
                        AssistChip(
                            onClick = {
                                text = if (text.isBlank()) rapida else text.trimEnd() + ", " + rapida
                            },
                            label = { Text(rapida) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSalveaza(text.trim().takeIf { it.isNotBlank() }) }) { Text("Salvează") }
        },
        dismissButton = {
            Row {
                // "Șterge" appears only when the line already has a non-blank note, and it saves
                // null to remove that note. "Salvează" saves the trimmed text, or null when that
                // text is blank. Dismissing outside the dialog acts like "Renunță" and keeps the
                // old note.
                if (!linie.note.isNullOrBlank()) {
                    TextButton(onClick = { onSalveaza(null) }) { Text("Șterge") }
                }
                TextButton(onClick = onRenunta) { Text("Renunță") }
            }
        },
    )
}
