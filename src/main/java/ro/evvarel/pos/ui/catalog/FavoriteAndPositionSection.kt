/*
 * Renders a category's sidebar-favourite toggle and its position on the sale screen, writing both
 * into MutableState values owned by the caller. alteFavorite, the number of other favourite
 * categories, gates the toggle against a cap of 5 that counts only the others. One flag computed
 * at the start drives the row's click, the icon tint, the texts and the switch, so they always
 * agree. The position field does not depend on that flag.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// ── „Butoanele din bara din stânga": favorită și poziție ─────────────────────
// Favorita decide dacă categoria apare ca buton în bara laterală, sub
// „Rapoarte". Limita de 5 e a barei — se numără celelalte („alte…"),
// nu pe asta pe care o editezi.

internal class FavoriteAndPositionSection(
    private val alteFavorite: Int,
    private val favorita: MutableState<Boolean>,
    private val pozitie: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A category that is already a favourite can always be switched off; otherwise it needs a
        // free slot. With 5 others it is locked off, and turning it off at 5 locks it on the next
        // recomposition.
        val poateComuta = favorita.value || alteFavorite < 5
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(enabled = poateComuta) { favorita.value = !favorita.value }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                if (favorita.value) Icons.Default.Star else Icons.Default.StarBorder,
                null,
                Modifier.size(24.dp),
                tint = when {
                    // The locked case is checked first, so a disabled row is dimmed before the
                    // favourite tint applies.
                    !poateComuta -> MaterialTheme.colorScheme.outline
                    favorita.value -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            // weight(1f) lets the texts take the space left between the icon and the switch.
            Column(Modifier.weight(1f)) {
                Text(
                    "Buton în bara din stânga",
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (poateComuta) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.outline,
                )
                // The free count is only shown when the toggle is unlocked and off, so with 3
                // other favourites it reads 2.
                Text(
                    when {
                        !poateComuta -> "Ai deja 5 categorii în bară. Scoate una ca să o poți pune pe asta."
                        favorita.value -> "Apare sub „Rapoarte”, cu culoarea categoriei."
                        else -> "Cel mult 5 categorii; mai sunt libere ${5 - alteFavorite}."
                    },
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Same gate as the row click; the row flips the value while the switch sets the value
            // it reports.
            Switch(checked = favorita.value, onCheckedChange = { favorita.value = it }, enabled = poateComuta)
        }

        OutlinedTextField(
            value = pozitie.value,
            onValueChange = { pozitie.value = it.filter(Char::isDigit).take(5) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Poziția în ecranul de vânzare") },
            supportingText = {
                Text("Categoriile apar în ordine, mai întâi cele cu poziție (1, 2, 3…), apoi restul alfabetic.")
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
            shape = PosField.shape,
            colors = PosField.colors(),
        )
    }
}
