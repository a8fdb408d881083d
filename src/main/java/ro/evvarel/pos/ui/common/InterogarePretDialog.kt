/*
 * A price-lookup dialog that lets the operator find a product by typing or scanning and see its
 * price without adding it to the receipt. It keeps three pieces of state: the query, the chosen
 * product and a quantity. While no product is chosen, the query drives a live filtered list. An
 * exact code match on submit, or a tap on a row, sets the chosen product and clears the query,
 * which switches the dialog to the details view. "Back" clears the chosen product and returns to
 * search, and the add-to-cart row appears only when a callback is supplied.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product

/**
 * Dialogul „Interogare preț": operatorul caută (ori scanează) un produs ca să afle
 * prețul, fără să-l adauge pe bon. Două stări: căutare (după cod de bare, cod sau
 * denumire) → detalii produs (preț, TVA, cod, stoc). Din detalii se poate reveni
 * la căutare.
 *
 * Opțional ([onAdauga] != null), oferă și adăugarea în coș, cu pasul de cantitate.
 */
@Composable
fun InterogarePretDialog(
    catalog: List<Product>,
    categorii: List<Category>,
    config: PosConfig,
    onDismiss: () -> Unit,
    onAdauga: ((Product, Qty) -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    // A null value means search mode and a non-null value means details mode; the title, the
    // buttons and the body all branch on it.
    var produsAles by remember { mutableStateOf<Product?>(null) }
    var cantitate by remember { mutableStateOf(Qty.ONE) }
    // Keyed on the chosen product, so the quantity goes back to one on every switch, including the
    // return to search, and a quantity set for one product never carries over to another.
    LaunchedEffect(produsAles) { cantitate = Qty.ONE }

    val scope = rememberCoroutineScope()
    // The controller is passed to PosSearchBar and is also used below to give the field focus, so
    // a scanner's keystrokes land in it.
    val cautare = rememberCautareController(scope)

    // Cât timp nu e ales niciun produs, câmpul de căutare primește focusul pentru scaner.
    LaunchedEffect(produsAles) { if (produsAles == null) cautare.focuseazaPentruScaner() }

    // Recomputed only when the query or the catalog changes. A product matches when its name, code
    // or barcode contains the trimmed text, ignoring case. Only the first 40 matches are kept, in
    // catalog order; for example "lap" matches "Lapte 1L" and any code containing "LAP". A blank
    // query yields no rows.
    val rezultate = remember(query, catalog) {
        val textCautat = query.trim()
        if (textCautat.isEmpty()) emptyList()
        else catalog.filter {
            it.name.contains(textCautat, ignoreCase = true) ||
                (it.code?.contains(textCautat, ignoreCase = true) == true) ||
                (it.barcode?.contains(textCautat, ignoreCase = true) == true)
        }.take(40)
    }

    // Potrivire exactă după cod de bare, apoi după cod (fără diferență de majuscule).
    fun cauta(text: String) {
        // This is the submit action handed to PosSearchBar. It trims only the typed text, while
        // the stored barcode and code are trimmed inside the comparisons. The barcode must match
        // exactly, including case, and is tried first; the code comparison ignores case, so " ab12
        // " finds code "AB12".
        val cod = text.trim()
        if (cod.isEmpty()) return
        val gasit = catalog.firstOrNull { it.barcode?.trim() == cod }
            ?: catalog.firstOrNull { it.code?.trim().equals(cod, ignoreCase = true) }
        // When nothing matches, the state stays untouched, so the query and its live list remain
        // on screen.
        if (gasit != null) { produsAles = gasit; query = "" }
    }

    // In search mode the only button is "Close". In details mode the confirm slot becomes "Back to
    // scanning" and "Close" moves to the dismiss slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (produsAles == null) TextButton(onClick = onDismiss) { Text("Închide") }
            else TextButton(onClick = { produsAles = null }) { Text("Înapoi la scanare") }
        },
        dismissButton = if (produsAles != null) {
            { TextButton(onClick = onDismiss) { Text("Închide") } }
        } else null,
        title = { Text(if (produsAles == null) "Interogare preț" else "Produs") },
        text = {
            Column(
                modifier = Modifier.heightIn(min = 260.dp, max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A local copy lets the compiler treat the product as non-null inside the details
                // branch, because a delegated state property can't be smart-cast.
                val ales = produsAles
                if (ales == null) {
                    PosSearchBar(
                        "Scanează sau caută produsul…",
                        Modifier.fillMaxWidth(),
                        query,
                        { query = it },
                        ::cauta,
                        cautare,
                    )
                    // Three cases are shown in order: a hint for a blank query, a no-result
                    // message quoting the trimmed query, or the result list.
                    if (query.isBlank()) {
                        Indiciu("Scanează un cod de bare sau scrie o parte din denumire. Produsul nu se adaugă pe bon.")
                    } else if (rezultate.isEmpty()) {
                        Indiciu("Niciun produs pentru „${query.trim()}”.")
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Rows are keyed by product id, so ids must be distinct within the
                            // results, as LazyColumn requires unique keys.
                            items(rezultate, key = { it.id }) { p ->
                                RandRezultat(p, config) { produsAles = p; query = "" }
                            }
                        }
                    }
                } else {
                    DetaliiProdus(produs = ales, catalog = catalog, categorii = categorii, config = config)
                    // Without a callback the details view is read-only.
                    if (onAdauga != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            QuantityStepper(cantitate, { cantitate = it })
                            // The button is disabled while the quantity is zero. It hands over the
                            // product and quantity first, then closes the dialog.
                            PosButton(
                                {
                                    onAdauga(ales, cantitate)
                                    onDismiss()
                                },
                                Modifier.weight(1f),
                                !cantitate.eZero,
                            ) { Text("Adaugă în coș") }
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun Indiciu(text: String) {
    // The minimum height keeps the hint area from collapsing when it replaces the result list.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun RandRezultat(produs: Product, config: PosConfig, onClick: () -> Unit) {
    // The whole row is clickable. The name is cut to one line, with the price on the right.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(produs.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // Joins the code and barcode, skipping any that are null or blank; a code "A1" with a
            // blank barcode gives "A1". The second line is omitted when both are missing.
            val sub = listOfNotNull(produs.code?.takeIf { it.isNotBlank() }, produs.barcode?.takeIf { it.isNotBlank() })
                .joinToString(" · ")
            if (sub.isNotEmpty()) {
                Text(sub, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
            }
        }
        Text(produs.price.format(config.currency), style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun DetaliiProdus(produs: Product, catalog: List<Product>, categorii: List<Category>, config: PosConfig) {
    // A missing rate for the product's VAT class gives zero VAT, so the net price equals the shelf
    // price.
    val cota = config.vatRate(produs.vatClass)
    val tva = cota?.let { produs.price.vatIncluded(it) } ?: Money.ZERO
    // The net price is the gross price minus the VAT contained in it, in minor units; a price of
    // 1190 with VAT of 190 gives a net of 1000.
    val pretNet = Money(produs.price.minor - tva.minor)
    // If the category id has no match, the category line is simply not shown.
    val categorie = categorii.firstOrNull { it.id == produs.categoryId }
    // The linked product is looked up by id in the same catalog. If the id is missing or not
    // found, its row is left out.
    val asociat = produs.linkedId?.let { lid -> catalog.firstOrNull { it.id == lid } }

    val imagine = pozaProdus(produs.imagine)
    // The background is the product's own hex colour when it parses, otherwise a tile colour
    // derived from its seed. It shows around or behind the image and under the initials.
    val bgImagine = culoareDinHex(produs.culoareCategorie) ?: tileColor(produs.colorSeed)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Imaginea produsului; fără ea rămâne fundalul colorat cu inițialele.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bgImagine),
                contentAlignment = Alignment.Center,
            ) {
                if (imagine != null) {
                    // Crop fills the whole 96dp square, cutting off whatever overflows.
                    Image(bitmap = imagine, contentDescription = null, modifier = Modifier.size(96.dp), contentScale = ContentScale.Crop)
                } else {
                    Text(
                        text = initialsOf(produs.name),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(produs.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    produs.price.format(config.currency),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                if (categorie != null) {
                    Text(
                        categorie.name,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(12.dp),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                RandInfo("Preț fără TVA", pretNet.format(config.currency))
                // The label carries the configured label for the product's VAT class, next to the
                // VAT amount.
                RandInfo("TVA ${config.vatLabel(produs.vatClass)}", tva.format(config.currency))
                produs.code?.takeIf { it.isNotBlank() }?.let { RandInfo("Cod", it, mono = true) }
                produs.barcode?.takeIf { it.isNotBlank() }?.let { RandInfo("Cod de bare", it, mono = true) }
                // A null stock means no stock is tracked and is shown as "unlimited".
                RandInfo("Stoc", produs.stock?.let { "$it buc" } ?: "nelimitat")
                if (asociat != null) {
                    RandInfo("Se adaugă automat", "${asociat.name} · ${asociat.price.format(config.currency)}")
                }
            }
        }
    }
}

@Composable
private fun RandInfo(eticheta: String, valoare: String, mono: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(eticheta, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            valoare,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontFamily = if (mono) FontFamily.Monospace else null,
        )
    }
}
