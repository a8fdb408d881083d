/*
 * Shows the product catalog as a searchable, category-filtered list and as a full edit screen,
 * plus small helpers for text, decimal parsing and VAT price conversion. The list pane only
 * displays the `produse` it is given and reports search text, category choice and row taps through
 * callbacks, so filtering happens in the caller. ProductListScreen wraps that pane in a scaffold
 * with a back arrow and an add button. ProductEditScreen creates one ProductFormState from the
 * initial row and shares it between ProductFormBar and ProductFormBody. The body sections edit
 * that state, and the bar reads `poateSalva` and builds the saved row with `toRow(initial)`.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import ro.evvarel.pos.data.local.NodCategorie
import ro.evvarel.pos.data.local.CotaTvaRow
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.data.local.UnitateRow
import ro.evvarel.pos.ui.common.PosButton

// =========================================================================
// Catalog produse: ecranul-lista, ecranul de editare si utilitarele de pret.
//
// ProductListScreen = LISTA (cautare + filtru categorie + "Produs"); editarea
// se face pe ProductEditScreen - ecran complet.
//
// Preturile: se scrie unul dintre preturi, celalalt se calculeaza din cota
// de TVA selectata.
// =========================================================================

// --- Lista produse -----------------------------------------------------

/**
 * Panoul lat: bara de cautare + filtrul de categorie + lista de produse.
 * `selectat` evidentiaza randul produsului ales.
 */
@Composable
fun ProductListPane(
    produse: List<ProdusRow>,
    numeCategorii: Map<Long, String>,
    cautare: String,
    moneda: String,
    selectat: Long?,
    onCautare: (String) -> Unit,
    onEdit: (ProdusRow) -> Unit,
    modifier: Modifier = Modifier,
    categorii: List<NodCategorie> = emptyList(),
    categorieFiltru: Long? = null,
    onFiltruCategorie: (Long?) -> Unit = {},
) {
    Column(modifier = modifier.fillMaxSize()) {
        // The field is controlled by the caller. Each keystroke goes to `onCautare`, and the shown
        // text only changes when the caller passes a new `cautare` back in.
        OutlinedTextField(
            value = cautare,
            onValueChange = onCautare,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 8.dp),
            placeholder = { Text("Caută după nume, cod de bare sau cod…") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = PosField.colors(),
        )
        // Filtru rapid dupa categorie (nivel respectat); "0" = produsele fara categorie.
        val radacina = "Fără categorie"
        // The select field gets, by position, a label, the text currently shown, the options, a
        // modifier and two more strings. Its callback receives the chosen option id as a nullable
        // string, and `toLongOrNull` turns that id back into the filter value.
        SearchableSelectField(
            "Categorie",
            when {
                // A null filter means no category filter is active, so the field shows an empty
                // text.
                categorieFiltru == null -> ""
                // 0L is the value for "products without a category". It matches the option with id
                // "0" added below, so choosing that option yields `onFiltruCategorie(0)`.
                categorieFiltru == 0L -> radacina
                else -> categorii.firstOrNull { it.rand.id == categorieFiltru }?.rand?.nume.orEmpty()
            },
            buildList {
                // The no-category option always comes first, ahead of every real category.
                add(SelectOption("0", radacina))
                // Option ids are the decimal text of each category id, so `toLongOrNull` in the
                // callback gets the same number back. `nivel` is passed as `depth`, and the
                // categories keep the order they have in `categorii`.
                addAll(categorii.map { SelectOption(it.rand.id.toString(), it.rand.nume, depth = it.nivel) })
            },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            "Filtrează după categorie",
            "Toate categoriile",
        ) { onFiltruCategorie(it?.toLongOrNull()) }

        // One empty list covers two cases: a catalog with no products and a search with no
        // matches. A search made only of spaces counts as blank and gets the "no products" text.
        if (produse.isEmpty()) {
            // Mesajul difera dupa cum exista sau nu un text de cautare.
            EmptyHint(
                titlu = if (cautare.isBlank()) "Niciun produs" else "Nicio potrivire",
                text = if (cautare.isBlank())
                    "Adaugă primul produs cu butonul din colț. Ai nevoie de cel puțin o categorie înainte, ca produsele să aibă unde să apară în vânzare."
                else "Nimic nu se potrivește cu „$cautare”. Caută și după codul de bare.",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The 96dp bottom padding sits inside the scrolling content, so the last row can still
            // scroll clear of the floating button.
            LazyColumn(
                // 96dp jos lasa loc FAB-ului, sa nu acopere ultimul rand.
                contentPadding = PaddingValues(bottom = 96.dp),
            ) {
                // Rows are keyed by product id, so Compose keeps each row's identity when the list
                // is refiltered. Two products with the same id would break the lazy list. The
                // supporting line keeps only the parts that are present: barcode "5940001",
                // category "Drinks" and unit "pcs" give "5940001 · Drinks · pcs". An empty barcode
                // or unit and a category id missing from `numeCategorii` are dropped, so a product
                // with none of them gets an empty supporting line.
                items(produse, key = { it.id }) { p ->
                    ListItem(
                        headlineContent = { Text(p.nume) },
                        supportingContent = {
                            Text(
                                listOfNotNull(
                                    p.codBare?.takeIf { it.isNotEmpty() },
                                    numeCategorii[p.idCategorie],
                                    p.um?.takeIf { it.isNotEmpty() },
                                ).joinToString(" · "),
                            )
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = if (p.id == selectat) MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surface,
                        ),
                        modifier = Modifier.clickable { onEdit(p) },
                    )
                }
            }
        }
    }
}

// --- Lista produse (ecran intreg) -------------------------------------

/**
 * Ecranul-LISTA al modulului Produse: atingerea unui rand apeleaza onEdit,
 * iar butonul "Produs" din colt apeleaza onAdd.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductListScreen(
    produse: List<ProdusRow>,
    numeCategorii: Map<Long, String>,
    cautare: String,
    moneda: String,
    onCautare: (String) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (ProdusRow) -> Unit,
    categorii: List<NodCategorie> = emptyList(),
    categorieFiltru: Long? = null,
    onFiltruCategorie: (Long?) -> Unit = {},
) {
    // The title count is `produse.size`, which is the list as passed in. With a search or filter
    // active, it counts the matches, not the whole catalog.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { PaneTitle("Produse", articole(produse.size)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi")
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Produs") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = onAdd,
            )
        },
    ) { padding ->
        ProductListPane(
            produse = produse,
            numeCategorii = numeCategorii,
            cautare = cautare,
            moneda = moneda,
            selectat = null,
            onCautare = onCautare,
            onEdit = onEdit,
            modifier = Modifier.padding(padding),
            categorii = categorii,
            categorieFiltru = categorieFiltru,
            onFiltruCategorie = onFiltruCategorie,
        )
    }
}

// --- Editare produs (ecran complet) -----------------------------------

/**
 * Corpul formularului de produs, fara bara proprie: primeste `stare` de la
 * `rememberProductFormState`. Sectiunile sunt toate afisate, una sub alta.
 */
@Composable
fun ProductFormBody(
    stare: ProductFormState,
    categorii: List<NodCategorie>,
    cote: List<CotaTvaRow>,
    unitati: List<UnitateRow>,
    /** Item-urile disponibile la "Produs asociat". */
    produse: List<ProdusRow> = emptyList(),
    /** ID-ul produsului editat (0 la produs nou). */
    produsCurentId: Long = 0L,
    moneda: String,
    /** True daca codul de bare ales apartine altui item. */
    codBareDuplicat: Boolean,
    onScan: ((String) -> Unit) -> Unit,
    onManageCategories: () -> Unit,
    onManageVat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `verticalScroll` comes before `padding` in the chain, so the 20dp vertical padding is inside
    // the scrolling area and scrolls with the sections.
    FormColumn(modifier = modifier.verticalScroll(rememberScrollState()).padding(vertical = 20.dp)) {
        // The sections are composed in a fixed order. Each one gets the same `stare`, so a change
        // made in one section is visible to every other section and to the save button.
        FormSection("Identitate") { identitatePage(stare, categorii, onManageCategories) }
        FormSection("Preț și TVA", help = "Scrie într-unul dintre prețuri; celălalt se calculează din cotă.") { tvaPage(stare, cote, onManageVat, moneda) }

        FormSection("Identificare") { identificarePage(stare, codBareDuplicat, unitati) }
        // The section receives the edited product's id (0 for a new product) together with the
        // candidate list `produse`.
        FormSection("Produs asociat") { componentaPage(stare, produsCurentId, produse) }
        FormSection("Poză",
            help = "Se vede pe plăcuța din grila de vânzare, în locul inițialelor. Poza aleasă se copiază în aplicație, deci rămâne și dacă o ștergi din galerie.") {
            // The photo section works only on `stare` and has no callbacks from this screen.
            PozaProdus(stare)
        }
        FormSection("Afișare în vânzare") {
            afisarePage(stare)
        }
    }
}

/**
 * Ecranul complet de adaugare/editare produs: bara (Inapoi, Sterge, Salveaza)
 * + corpul formularului. `onSave` primeste randul complet asamblat din stare.
 */
@Composable
fun ProductEditScreen(
    initial: ProdusRow,
    categorii: List<NodCategorie>,
    cote: List<CotaTvaRow>,
    unitati: List<UnitateRow>,
    produse: List<ProdusRow> = emptyList(),
    moneda: String,
    codBareDuplicat: Boolean,
    onBack: () -> Unit,
    onSave: (ProdusRow) -> Unit,
    onDelete: ((ProdusRow) -> Unit)?,
    onScan: ((String) -> Unit) -> Unit,
    onManageCategories: () -> Unit,
    onManageVat: () -> Unit,
) {
    // This is the single state object shared by the bar and the body. The body writes to it, and
    // the bar reads it when Save is tapped, so both must receive the same instance.
    val stare = rememberProductFormState(initial)

    // The bar gets `initial` as well as `stare`. It uses `initial` for the title and for delete,
    // and it uses `stare` to build the row it saves.
    Scaffold(
        topBar = { ProductFormBar(initial, stare, onBack, onSave, onDelete) },
    ) { padding ->
        ProductFormBody(
            stare = stare,
            categorii = categorii,
            cote = cote,
            unitati = unitati,
            produse = produse,
            produsCurentId = initial.id,
            moneda = moneda,
            codBareDuplicat = codBareDuplicat,
            onScan = onScan,
            onManageCategories = onManageCategories,
            onManageVat = onManageVat,
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}

// --- Bara ecranului de editare ----------------------------------------

/**
 * Bara ecranului de editare: Inapoi + titlul produsului stanga /
 * Sterge (cu confirmare) + "Salveaza" dreapta.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductFormBar(
    initial: ProdusRow,
    stare: ProductFormState,
    onBack: (() -> Unit)?,
    onSave: (ProdusRow) -> Unit,
    onDelete: ((ProdusRow) -> Unit)?,
) {
    // The confirmation flag lives only in this bar, so it is lost if the bar leaves the
    // composition.
    var confirmaStergerea by remember { mutableStateOf(false) }
    // With `onDelete` null, the dialog never shows, even if the flag is set. The delete icon is
    // also hidden in that case.
    if (confirmaStergerea && onDelete != null) {
        // Confirming clears the flag before calling `onDelete(initial)`, so the dialog closes even
        // if the screen stays. Delete always acts on the initial row, not on the edited state.
        AlertDialog(
            onDismissRequest = { confirmaStergerea = false },
            title = { Text("Ștergi „${initial.nume}”?") },
            text = {
                Text("Produsul dispare din nomenclator. Tranzacțiile deja înregistrate îl păstrează, pentru ca rapoartele și istoricul de stoc să rămână exacte.")
            },
            confirmButton = {
                TextButton(onClick = { confirmaStergerea = false; onDelete(initial) }) { Text("Șterge") }
            },
            dismissButton = {
                TextButton(onClick = { confirmaStergerea = false }) { Text("Renunță") }
            },
        )
    }

    // The title comes from `initial`, not from the state, so typing a new name does not change it.
    // Id 0 marks a new product. An existing product with a blank name falls back to "Produs".
    TopAppBar(
        title = {
            PaneTitle(
                titlu = if (initial.id == 0L) "Produs nou" else initial.nume.ifBlank { "Produs" },
                subtitlu = if (initial.id == 0L) "Completează câmpurile" else "Editare",
            )
        },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi")
                }
            }
        },
        actions = {
            if (onDelete != null) {
                // The delete icon only opens the confirmation dialog. The actual delete happens in
                // the dialog's confirm button.
                IconButton(onClick = { confirmaStergerea = true }) {
                    Icon(Icons.Default.Delete, contentDescription = "Șterge")
                }
            }
            PosButton(
                onClick = { onSave(stare.toRow(initial)) },
                modifier = Modifier.padding(end = 12.dp),
                enabled = stare.poateSalva,
            ) {
                // The button is enabled only while `stare.poateSalva` is true. On each tap it
                // builds a fresh row with `stare.toRow(initial)` and passes it to `onSave`. The
                // bar itself does not navigate away after saving.
                Text("Salvează")
            }
        },
    )
}

// --- Stare goala (panoul lat, fara selectie) --------------------------


/** Placeholder pentru panoul lat cand nu e ales niciun produs. */
@Composable
fun ProductDetailPlaceholder(
    modifier: Modifier = Modifier,
) {
    // The box fills the space it is given and centers the icon and both text lines as one block.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                Icons.Default.Inventory2,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outlineVariant,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            Text("Alege un produs", style = MaterialTheme.typography.titleMedium)
            Text(
                "Sau adaugă unul nou cu butonul din colț.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// --- Titlul de panou ---------------------------------------------------

/** Titlu + subtitlu optional pentru barele ecranelor. */
@Composable
fun PaneTitle(titlu: String, subtitlu: String?) {
    Column {
        // A long product name is cut to a single line, so the bar height stays the same.
        Text(
            titlu,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
        )
        // A null or blank subtitle is skipped completely, so the title then stands alone with no
        // empty second line.
        if (!subtitlu.isNullOrBlank()) {
            Text(
                subtitlu,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// --- Utilitare de text si pret -----------------------------------------



/** 1 -> "1 articol", 14 -> "14 articole". */
fun articole(cate: Int): String = if (cate == 1) "1 articol" else "$cate articole"


/** "19%" -> 19.0. */
fun procentDinCota(cota: String): Double? =
    cota.removeSuffix("%").trim().replace(',', '.').toDoubleOrNull()

/**
 * This does the same cleanup as `procentDinCota` but leaves out the "%" step. For example, " 12,5
 * " gives 12.5, while "" or "abc" gives null.
 */
fun String.laDouble(): Double? = trim().replace(',', '.').toDoubleOrNull()

/** 0.0 -> "" (camp gol), altfel doua zecimale cu punct: 4.0 -> "4.00". */
fun Double.formatEditabil(): String =
    if (this == 0.0) "" else String.format(Locale.US, "%.2f", this)

/** CU TVA -> FARA TVA la cota data, rotunjit la doua zecimale (inversa lui cuTva). */
fun faraTva(cuTva: Double, procent: Double?): Double =
    if (procent == null || procent == 0.0) {
        // A null or zero rate returns the input unchanged, with no rounding. For example, 10.005
        // at 0% stays 10.005.
        cuTva
    } else {
        // The net price is rounded to cents with `Math.round`. For example, 119.00 at 19% gives
        // 119 / 1.19 = 100.0, so 100.00. And 10.00 at 9% gives 9.17431…, then 917.43 cents, which
        // rounds to 917, so 9.17. Applying `cuTva` to 9.17 at 9% gives 9.9953, which rounds back
        // to 10.00. That round trip is not guaranteed for every amount.
        Math.round(cuTva / (1 + procent / 100.0) * 100.0) / 100.0
    }

/** FARA TVA -> CU TVA la cota data, rotunjit la doua zecimale. */
fun cuTva(faraTva: Double, procent: Double?): Double =
    if (procent == null || procent == 0.0) {
        // As in `faraTva`, a missing or zero rate means gross equals net and no rounding is
        // applied.
        faraTva
    } else {
        // The gross price is rounded half up to cents. For example, 9.99 at 21% gives 12.0879,
        // then 1208.79 cents, which rounds to 1209, so 12.09.
        Math.round(faraTva * (1 + procent / 100.0) * 100.0) / 100.0
    }
