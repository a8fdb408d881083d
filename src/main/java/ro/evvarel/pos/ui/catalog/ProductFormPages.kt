package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ro.evvarel.pos.data.local.CotaTvaRow
import ro.evvarel.pos.data.local.NodCategorie

/** Numele, codul și categoria produsului. Categoria 0 = fără categorie. */
@Composable
internal fun ColumnScope.identitatePage(
    stare: ProductFormState,
    categorii: List<NodCategorie>,
    onManageCategories: () -> Unit,
) {
    OutlinedTextField(stare.nume, { stare.nume = it }, Modifier.fillMaxWidth(), label = { Text("Nume") }, singleLine = true, isError = stare.nume.isBlank(), shape = PosField.shape, colors = PosField.colors())
    OutlinedTextField(stare.cod, { stare.cod = it }, Modifier.fillMaxWidth(), label = { Text("Cod") }, singleLine = true, shape = PosField.shape, colors = PosField.colors())
    SearchableSelectField(
        etichetă = "Categorie",
        valoare = categorii.firstOrNull { it.rand.id == stare.categorie }?.rand?.nume ?: "",
        optiuni = categorii.map { SelectOption(it.rand.id.toString(), it.rand.nume, depth = it.nivel) },
        modifier = Modifier.fillMaxWidth(),
        label = "Alege categoria",
        placeholder = "Fără categorie",
        onValueChange = { id -> stare.categorie = id?.toLongOrNull() ?: 0L },
    )
    TextButton(onClick = onManageCategories) { Text("Editează categoriile") }
}

/** Cota de TVA și cele două prețuri, calculate unul din celălalt. */
@Composable
internal fun ColumnScope.tvaPage(
    stare: ProductFormState,
    cote: List<CotaTvaRow>,
    onManageVat: () -> Unit,
    moneda: String,
) {
    SearchableSelectField(
        etichetă = "Cotă TVA",
        valoare = stare.cota,
        optiuni = cote.map { SelectOption(it.tva, it.tva, it.tip) },
        modifier = Modifier.fillMaxWidth(),
        label = "Alege cota TVA",
        placeholder = "Fără cotă",
        onValueChange = { stare.schimbaCota(it ?: "") },
    )
    FormRow {
        OutlinedTextField(stare.cuTva, stare::dinCuTva, Modifier.weight(1f), label = { Text("Preț cu TVA ($moneda)") }, singleLine = true, shape = PosField.shape, colors = PosField.colors())
        OutlinedTextField(stare.faraTva, stare::dinFaraTva, Modifier.weight(1f), label = { Text("Preț fără TVA ($moneda)") }, singleLine = true, shape = PosField.shape, colors = PosField.colors())
    }
    TextButton(onClick = onManageVat) { Text("Editează cotele TVA") }
}
