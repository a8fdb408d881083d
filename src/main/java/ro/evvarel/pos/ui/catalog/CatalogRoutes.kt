/*
 * Three composable routes turn CatalogViewModel state flows into screens. Each route collects its
 * flows and shows an edit screen while the view model holds an item under edit, or a list
 * otherwise. Every action is passed as a view-model method reference, so opening, saving, deleting
 * or closing an item changes a flow in the view model, and that flow then decides which screen
 * recomposes. The product route also measures the available width to choose between one screen at
 * a time and a list-plus-form split. An id of 0 marks a new, unsaved item: it gets the "Produs
 * nou" title and no delete callback.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.local.ProdusRow
import ro.evvarel.pos.net.QrScanner

/**
 * Cele trei rute ale ecranului Produse (hub + categorii + TVA).
 */

/** Sub această lățime se folosește overlay-ul clasic maximizat în locul split-pane-ului. */
private val PRAG_DOUA_PANOURI = 840.dp
/**
 * Fixed width of the left list pane in the split layout; at the 840dp threshold the form pane gets
 * the remaining 460dp, less the divider.
 */
private val LATIME_LISTA = 380.dp

/**
 * Rută Produse. Stare goală = hub cu listă; produs editat = editor full-screen.
 * Lățime < 840dp: overlay legacy (maximized). Lățime ≥ 840dp: split-pane —
 * listă stânga (380dp) + divizor + formular dreapta.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProductsRoute(
    vm: CatalogViewModel,
    config: PosConfig,
    onBack: () -> Unit,
    onEditCategories: () -> Unit,
    onEditCategorySettings: () -> Unit,
) {
    // Used as the remember key for the scan callback below, so that lambda is rebuilt only when
    // the context changes.
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val produse by vm.produse.collectAsStateWithLifecycle()
    val cautare by vm.cautare.collectAsStateWithLifecycle()
    val categorii by vm.numeCategorii.collectAsStateWithLifecycle()
    val categoriiTree by vm.arboreCategorii.collectAsStateWithLifecycle()
    val cote by vm.cote.collectAsStateWithLifecycle()
    val unitati by vm.unitati.collectAsStateWithLifecycle()
    val barcodeInUse by vm.codBareDuplicat.collectAsStateWithLifecycle()
    // Whether this is null is what switches both layouts between list and editor.
    val editingProduct by vm.produsEditat.collectAsStateWithLifecycle()
    val catFilter by vm.categorieFiltru.collectAsStateWithLifecycle()

    // Scanarea codului de bare prin QrScanner.
    val scan: ((String) -> Unit) -> Unit = remember(context) {
        { primeste -> QrScanner.scan(context, primeste) {} }
    }

    // BoxWithConstraints exposes maxWidth from the incoming constraints, so the layout follows the
    // space this route actually gets, not the screen size; for example, 600dp gives the overlay
    // and 900dp gives the split.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The comparison is strict, so exactly 840dp already gets the split-pane.
        if (maxWidth < PRAG_DOUA_PANOURI) {
            // ── Lățime îngustă: overlay legacy (maximized) ──────────
            val editing = editingProduct
            // A local copy is needed because a delegated property cannot be smart-cast to
            // non-null.
            if (editing != null) {
                // onDelete is null for a product with id 0, so delete is offered only for a stored
                // product.
                ProductEditScreen(
                    initial = editing,
                    categorii = categoriiTree,
                    cote = cote,
                    unitati = unitati,
                    produse = produse,
                    moneda = config.currency,
                    codBareDuplicat = barcodeInUse,
                    onBack = vm::inchideProdusul,
                    onSave = vm::salveaza,
                    onDelete = if (editing.id != 0L) vm::sterge else null,
                    onScan = scan,
                    onManageCategories = onEditCategories,
                    onManageVat = onEditCategorySettings,
                )
            } else {
                // This screen receives onBack directly; in the split layout, the same callback
                // reaches the list through ProductListTopBar.
                ProductListScreen(
                    produse = produse,
                    numeCategorii = categorii,
                    cautare = cautare,
                    moneda = config.currency,
                    onBack = onBack,
                    onCautare = vm::cauta,
                    onAdd = vm::produsNou,
                    onEdit = vm::editeaza,
                    categorii = categoriiTree,
                    categorieFiltru = catFilter,
                    onFiltruCategorie = vm::filtreazaCategoria,
                )
            }
        } else {
            // ── Lățime confortabilă: split-pane ─────────────────────
            Row(Modifier.fillMaxSize()) {
                // Pane stânga: lista cu căutare.
                Scaffold(
                    modifier = Modifier.width(LATIME_LISTA),
                    topBar = { ProductListTopBar(produse, onBack) },
                    floatingActionButton = { ProductListFab(vm) },
                ) { padding ->
                    Column(Modifier.padding(padding).fillMaxSize()) {
                        // selectat carries the id of the product open in the form pane, or null
                        // when no product is being edited.
                        ProductListPane(
                            produse = produse,
                            numeCategorii = categorii,
                            cautare = cautare,
                            moneda = config.currency,
                            onCautare = vm::cauta,
                            onEdit = vm::editeaza,
                            selectat = editingProduct?.id,
                            categorii = categoriiTree,
                            categorieFiltru = catFilter,
                            onFiltruCategorie = vm::filtreazaCategoria,
                        )
                    }
                }
                // The divider sits between the fixed 380dp list and the form pane, which takes the
                // rest of the row.
                VerticalDivider()
                // Pane dreapta: formular produs sau placeholder.
                val editing = editingProduct
                // The list pane stays on screen here, so tapping another product replaces
                // editingProduct and this pane recomposes with the new product.
                if (editing != null) {
                    // While poateSalva is false the form is invalid, and nothing is saved. The
                    // Save button here is the wide layout's only save path.
                    val formState = rememberProductFormState(editing)
                    // Saving builds the row from the form state with toRow(editing) and hands it
                    // to vm.salveaza; the view model's response to that call decides what this
                    // pane shows next.
                    Scaffold(
                        topBar = {
                            TopAppBar(
                                title = {
                                    Text(if (editing.id == 0L) "Produs nou" else "Editează produs")
                                },
                                actions = {
                                    TextButton(onClick = {
                                        if (formState.poateSalva) vm.salveaza(formState.toRow(editing))
                                    }) { Text("Salvează") }
                                },
                            )
                        },
                    ) { padding ->
                        ProductFormBody(
                            stare = formState,
                            categorii = categoriiTree,
                            cote = cote,
                            unitati = unitati,
                            produse = produse,
                            produsCurentId = editing.id,
                            moneda = config.currency,
                            codBareDuplicat = barcodeInUse,
                            onScan = scan,
                            onManageCategories = onEditCategories,
                            onManageVat = onEditCategorySettings,
                            modifier = Modifier.padding(padding),
                        )
                    }
                } else {
                    // Shown whenever no product is being edited, including right after the route
                    // opens with an empty editing state.
                    ProductDetailPlaceholder(Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * Shows the category editor while vm.categorieEditata is non-null, otherwise the category tree,
 * following the same pattern as the product route.
 */
@Composable
internal fun CategoriesRoute(
    vm: CatalogViewModel,
    onBack: () -> Unit,
) {
    // The full tree is passed to the list as is; any indentation or order comes from how the view
    // model builds it.
    val tree by vm.arboreCategorii.collectAsStateWithLifecycle()
    val counts by vm.produsePeCategorie.collectAsStateWithLifecycle()
    val editing by vm.categorieEditata.collectAsStateWithLifecycle()
    // Per-edit context; its fields are passed to the editor unchanged.
    val ctx by vm.contextCategorie.collectAsStateWithLifecycle()
    val current = editing
    if (current != null) {
        // The route reuses the names salveaza, sterge and editeaza, and the callback type of each
        // screen parameter decides which overload of the view-model method is referenced.
        CategoryEditScreen(
            initial = current,
            parintiPosibili = ctx.parinti,
            areSubcategorii = ctx.areSubcategorii,
            produseInauntru = ctx.produseInauntru,
            alteFavorite = ctx.alteFavorite,
            onBack = vm::inchideCategoria,
            onSave = vm::salveaza,
            onDelete = if (current.id != 0L) vm::sterge else null,
        )
    } else {
        // The per-category product counts go in alongside the tree, so the list needs no queries
        // of its own.
        CategoryListScreen(
            noduri = tree,
            produsePeCategorie = counts,
            onBack = onBack,
            onAdd = vm::categorieNoua,
            onEdit = vm::editeaza,
        )
    }
}

/**
 * Shows the VAT rate editor while vm.cotaEditata is non-null, otherwise the list of rates, using
 * the same routing as categories.
 */
@Composable
internal fun VatRoute(
    vm: CatalogViewModel,
    onBack: () -> Unit,
) {
    val cote by vm.cote.collectAsStateWithLifecycle()
    val counts by vm.produsePeCota.collectAsStateWithLifecycle()
    val editing by vm.cotaEditata.collectAsStateWithLifecycle()
    // duplicat and produseCareOFolosesc reach the editor from the view model, so the editor
    // computes neither value itself.
    val ctx by vm.contextCota.collectAsStateWithLifecycle()
    val current = editing
    if (current != null) {
        // As with categories, a rate with id 0 is new, so it gets no delete callback.
        VatEditScreen(
            initial = current,
            duplicat = ctx.duplicat,
            produseCareOFolosesc = ctx.produseCareOFolosesc,
            onBack = vm::inchideCota,
            onSave = vm::salveaza,
            onDelete = if (current.id != 0L) vm::sterge else null,
        )
    } else {
        // The rates list receives the per-rate product counts from vm.produsePeCota next to the
        // rates themselves.
        VatListScreen(
            cote = cote,
            produsePeCota = counts,
            onBack = onBack,
            onAdd = vm::cotaNoua,
            onEdit = vm::editeaza,
        )
    }
}

/** Bara panoului-listă din split-pane: titlul cu numărul de produse și Înapoi. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProductListTopBar(produse: List<ProdusRow>, onBack: () -> Unit) =
    TopAppBar(title = { ProductListScreenTitle(produse)() }, navigationIcon = { ProductListScreenBackButton(onBack)() })

/** Butonul „Produs” din colțul panoului-listă. */
@Composable
private fun ProductListFab(vm: CatalogViewModel) =
    ExtendedFloatingActionButton(
        text = { Text("Produs") },
        icon = { Icon(Icons.Default.Add, contentDescription = null) },
        onClick = remember(vm) { NewProductFunction(vm) },
    )
