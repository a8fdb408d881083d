/*
 * Draws a bottom bar under a divider: a rounded panel showing the table number, item count and
 * total, which opens the receipt when tapped, next to a fixed-height collect button. Both actions
 * arrive as callbacks, so the bar holds no state of its own and only reports taps back to its
 * caller.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BaraBonContent(
    onDeschide: () -> Unit,
    culoareIncasare: Color,
    peCuloareIncasare: Color,
    onIncaseaza: () -> Unit,
    poateIncasa: Boolean,
    numarMasa: String,
    articole: Int,
    total: String,
    textButon: String,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The panel fills all the width the button leaves, because weight(1f) shares out the
            // Row's remaining space while the button keeps its content width. clip runs before
            // clickable so the ripple stays inside the 14 dp rounded corners.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(
                        onClickLabel = "Deschide bonul",
                        onClick = onDeschide,
                    ),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                BaraBonSurfaceContent(numarMasa, articole, total)
            }
            // Uses the same 60 dp height and corner radius as the panel, so the two read as one
            // bar. When poateIncasa is false the button ignores taps, and Color.Unspecified lets
            // the disabled colors fall back to the Material defaults.
            Button(
                onClick = onIncaseaza,
                modifier = Modifier.height(60.dp),
                enabled = poateIncasa,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = culoareIncasare,
                    contentColor = peCuloareIncasare,
                    disabledContainerColor = Color.Unspecified,
                    disabledContentColor = Color.Unspecified,
                ),
            ) {
                BaraBonButtonContent(textButon)
            }
        }
    }
}
