/*
 * Builds the product catalog screen by collecting the view model's flows as lifecycle-aware state.
 * A scaffold holds a back button, a title with the product count, a new-product button and the
 * filterable list. Every callback is a small class that forwards to CatalogViewModel and is
 * remembered per view model, so recompositions reuse one instance. An edit sheet is drawn over the
 * scaffold for as long as produsEditat holds a product.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductsRoute(vm: CatalogViewModel) {
  // These values update only while the lifecycle is at least STARTED, and collection pauses
  // otherwise.
  val produse by vm.produse.collectAsStateWithLifecycle()
  val numeCategorii by vm.numeCategorii.collectAsStateWithLifecycle()
  val cautare by vm.cautare.collectAsStateWithLifecycle()
  val editat by vm.produsEditat.collectAsStateWithLifecycle()
  val arbore by vm.arbore.collectAsStateWithLifecycle()
  val filtruCategorie by vm.filtruCategorie.collectAsStateWithLifecycle()
  val nav = LocalPosNavigator.current
  val config = LocalPosConfig.current
  val onBack = remember(nav) { { nav.back() } }
  // These are created outside the if below, so the sheet's handlers survive the sheet being hidden
  // and shown again.
  val onClose = remember(vm) { CloseProductHandler(vm) }
  val onSave = remember(vm) { SaveProductHandler(vm) }
  val onDelete = remember(vm) { DeleteProductHandler(vm) }
  Scaffold(
    modifier = Modifier.fillMaxSize(),
    topBar = {
      TopAppBar(
        title = {
          PaneTitle("Produse", articole(produse.size))
        },
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi")
          }
        },
      )
    },
    floatingActionButton = {
      val onNew = remember(vm) { NewProductFunction(vm) }
      ExtendedFloatingActionButton(
        onClick = onNew,
        icon = { Icon(Icons.Default.Add, contentDescription = null) },
        text = { Text("Produs nou") },
      )
    },
  ) { padding ->
    ProductListPane(
      produse = produse,
      numeCategorii = numeCategorii,
      cautare = cautare,
      currency = config.currency,
      produsEditatId = editat?.id,
      onCauta = remember(vm) { SearchFunction(vm) },
      onEditeaza = remember(vm) { EditFunction(vm) },
      modifier = Modifier.padding(padding),
      arbore = arbore,
      filtruCategorieId = filtruCategorie,
      onFiltreazaCategorie = remember(vm) { CategoryFilterFunction(vm) },
    )
  }

  // Delegated locals are not smart-cast after a null check, which is why produs uses !!.
  if (editat != null) {
    // Category names are passed as a lookup, and an id missing from the map yields null.
    ProductEditSheet(
      produs = editat!!,
      numeCategorii = { id -> numeCategorii[id] },
      onClose = onClose,
      onSave = onSave,
      onSterge = onDelete,
    )
  }
}
