@file:OptIn(ExperimentalLayoutApi::class)

package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.data.local.NodCategorie

// ── Identitatea: numele și părintele (0 = nivel întâi) ───────────────────────

@Composable
internal fun ColumnScope.CategoryIdentitySection(
    parintiPosibili: List<NodCategorie>,
    nume: MutableState<String>,
    parinte: MutableState<Long>,
) {
    OutlinedTextField(
        value = nume.value, onValueChange = { nume.value = it }, label = { Text("Nume") }, singleLine = true,
        modifier = Modifier.fillMaxWidth(), shape = PosField.shape, colors = PosField.colors(),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = parinte.value == 0L, onClick = { parinte.value = 0L }, label = { Text("Nivel întâi") })
        for (nod in parintiPosibili) {
            FilterChip(selected = parinte.value == nod.rand.id, onClick = { parinte.value = nod.rand.id }, label = { Text(nod.rand.nume) })
        }
    }
}
