package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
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
import ro.evvarel.pos.net.QrScanner

/**
 * Cele trei rute ale ecranului Produse (hub + categorii + TVA).
 */

/** Sub această lățime se folosește overlay-ul clasic maximizat în locul split-pane-ului. */
private val PRAG_DOUA_PANOURI = 840.dp
/**
 * With the 840dp threshold, the form pane gets at least 840 - 380 = 460dp, less the divider's
 * width.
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
    onManageCategories: () -> Unit,
    onManageVat: () -> Unit,
) {
    val context = LocalContext.current
    val produse by vm.produse.collectAsStateWithLifecycle()
    val cautare by vm.cautare.collectAsStateWithLifecycle()
    val categorii by vm.numeCategorii.collectAsStateWithLifecycle()
    val categoriiTree by vm.arboreCategorii.collectAsStateWithLifecycle()
    val cote by vm.cote.collectAsStateWithLifecycle()
    val unitati by vm.unitati.collectAsStateWithLifecycle()
    val barcodeInUse by vm.codBareDuplicat.collectAsStateWithLifecycle()
    val editingProduct by vm.produsEditat.collectAsStateWithLifecycle()
    val catFilter by vm.categorieFiltru.collectAsStateWithLifecycle()

    // Scanarea codului de bare prin QrScanner.
    val scan: ((String) -> Unit) -> Unit = remember(context) {
        { primeste -> QrScanner.scan(context, primeste) {} }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Reading maxWidth makes this branch follow the measured width, so a rotation or window
        // resize swaps layouts. The edited product lives in the view model, so it stays selected
        // across the swap.
        if (maxWidth < PRAG_DOUA_PANOURI) {
            // ── Lățime îngustă: overlay legacy (maximized) ──────────
            val editing = editingProduct
            if (editing != null) {
                // Id 0L marks a product that has never been saved, so no delete action is offered
                // for it.
                ProductEditScreen(
                    product = editing,
                    categoriiTree = categoriiTree,
                    cote = cote,
                    unitati = unitati,
                    allProduse = produse,
                    currency = config.currency,
                    barcodeInUse = barcodeInUse,
                    onClose = vm::inchideProdus,
                    onSave = vm::salveaza,
                    onDelete = if (editing.id != 0L) vm::sterge else null,
                    onScan = scan,
                    onEditCategorii = onManageCategories,
                    onEditTva = onManageVat,
                )
            } else {
                // The narrow layout shows either the list or the editor, never both at once.
                ProductListScreen(
                    produse = produse,
                    categorii = categorii,
                    cautare = cautare,
                    currency = config.currency,
                    onBack = onBack,
                    onSearch = vm::cauta,
                    onNew = vm::produsNou,
                    onEdit = vm::editeaza,
                    categoriiTree = categoriiTree,
                    categorieFiltru = catFilter,
                    onSetCategorieFiltru = vm::setCategorieFiltru,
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
                        // Passes the edited product's id, or null when nothing is open. An unsaved
                        // product passes 0L.
                        ProductListContent(
                            produse = produse,
                            categorii = categorii,
                            cautare = cautare,
                            currency = config.currency,
                            onNew = vm::produsNou,
                            onEdit = vm::editeaza,
                            editareActiva = editingProduct?.id,
                            categoriiTree = categoriiTree,
                            categorieFiltru = catFilter,
                            onSetCategorieFiltru = vm::setCategorieFiltru,
                        )
                    }
                }
                VerticalDivider()
                // Pane dreapta: formular produs sau placeholder.
                val editing = editingProduct
                if (editing != null) {
                    // A null from validate() means the form is invalid, and nothing is saved. The
                    // Save button here is the wide layout's only save path.
                    val formState = rememberProductFormState(editing)
                    Scaffold(
                        topBar = {
                            TopAppBar(
                                title = {
                                    Text(if (editing.id == 0L) "Produs nou" else "Editează produs")
                                },
                                actions = {
                                    TextButton(onClick = {
                                        formState.validate()?.let { vm.salveaza(it) }
                                    }) { Text("Salvează") }
                                },
                            )
                        },
                    ) { padding ->
                        ProductForm(
                            state = formState,
                            categoriiTree = categoriiTree,
                            cote = cote,
                            unitati = unitati,
                            allProduse = produse,
                            currency = config.currency,
                            barcodeInUse = barcodeInUse,
                            onScan = scan,
                            onEditCategorii = onManageCategories,
                            onEditTva = onManageVat,
                            modifier = Modifier.padding(padding),
                        )
                    }
                } else {
                    // Shown on the right whenever no product is open, so the wide layout always
                    // has two panes.
                    ProductDetailPlaceholder(Modifier.fillMaxSize())
                }
            }
        }
    }
}

@Composable
internal fun CategoriesRoute(
    vm: CatalogViewModel,
    onBack: () -> Unit,
) {
    val tree by vm.arboreCategorii.collectAsStateWithLifecycle()
    val counts by vm.produsePeCategorie.collectAsStateWithLifecycle()
    val editing by vm.categorieEditata.collectAsStateWithLifecycle()
    val ctx by vm.contextCategorie.collectAsStateWithLifecycle()
    // Local copy lets current be smart-cast to non-null inside the branch.
    val current = editing
    if (current != null) {
        // Id 0L marks an unsaved category, so onDelete is null and nothing can be deleted.
        CategoryEditScreen(
            categorie = current,
            parinti = ctx.parinti,
            areSubcategorii = ctx.areSubcategorii,
            produseInauntru = ctx.produseInauntru,
            alteFavorite = ctx.alteFavorite,
            onClose = vm::inchideCategoria,
            onSave = vm::salveaza,
            onDelete = if (current.id != 0L) vm::sterge else null,
        )
    } else {
        CategoryListScreen(
            tree = tree,
            produseCount = counts,
            onBack = onBack,
            onNew = vm::categorieNoua,
            onEditCategory = vm::editeaza,
        )
    }
}

@Composable
internal fun VatRoute(
    vm: CatalogViewModel,
    onBack: () -> Unit,
) {
    val cote by vm.cote.collectAsStateWithLifecycle()
    val counts by vm.produsePeCota.collectAsStateWithLifecycle()
    val editing by vm.cotaEditata.collectAsStateWithLifecycle()
    val ctx by vm.contextCota.collectAsStateWithLifecycle()
    // Local copy lets current be smart-cast to non-null inside the branch.
    val current = editing
    if (current != null) {
        // Id 0L marks an unsaved rate, so onDelete is null and nothing can be deleted.
        VatEditScreen(
            cota = current,
            duplicat = ctx.duplicat,
            produseCareOFolosesc = ctx.produseCareOFolosesc,
            onClose = vm::inchideCota,
            onSave = vm::salveaza,
            onDelete = if (current.id != 0L) vm::sterge else null,
        )
    } else {
        VatListScreen(
            cote = cote,
            produseCount = counts,
            onBack = onBack,
            onNew = vm::cotaNoua,
            onEdit = vm::editeaza,
        )
    }
}
