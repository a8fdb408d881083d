/*
 * Draws an on-screen keyboard with four character rows (digits, then letters) and one row of
 * action keys. It keeps no text state: each press goes straight to a caller callback, so the
 * caller owns the edited text. Every key is drawn by TastaLata, and Tasta only wraps it to give a
 * text label. The compact flag shrinks the spacing, the key height and the fixed key widths.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.KeyboardHide
import androidx.compose.material.icons.outlined.LayersClear
import androidx.compose.material.icons.outlined.SpaceBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tastatura interna: cifre, litere si taste de actiune. */
@Composable
fun PosKeyboard(
    onCaracter: (Char) -> Unit,
    onSterge: () -> Unit,
    onGolire: () -> Unit,
    onEnter: () -> Unit,
    onInchide: () -> Unit,
    modifier: Modifier = Modifier,
    etichetaEnter: String = "Caută",
    compact: Boolean = false,
) {
    // The same gap is used between rows and between keys in a row, so compact mode tightens both
    // directions at once.
    val spatiu = if (compact) 4.dp else 6.dp
    val inaltime = if (compact) 42.dp else 52.dp
    // Each character becomes one key, so the rows hold 10, 10, 9 and 7 keys; index 2 is the 9-key
    // row that also gets backspace.
    val randuriLitere = listOf("1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 3.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(spatiu),
        ) {
            randuriLitere.forEachIndexed { index, rand ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spatiu),
                ) {
                    // Every character key has weight 1, so keys in a row split the row's free
                    // width equally, and keys in the 7-key row come out wider than those in the
                    // 10-key rows.
                    rand.forEach { caracter ->
                        Tasta(
                            text = caracter.toString(),
                            onClick = { onCaracter(caracter) },
                            height = inaltime,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Tasta de stergere sta la capatul randului al treilea
                    if (index == 2) {
                        // The fixed width is taken out first, and the nine weighted letter keys
                        // share what remains.
                        TastaLata(
                            onClick = onSterge,
                            height = inaltime,
                            modifier = Modifier.width(if (compact) 62.dp else 76.dp),
                        ) {
                            Icon(Icons.AutoMirrored.Outlined.Backspace, contentDescription = "Șterge")
                        }
                    }
                }
            }

            // Only the space bar is weighted, so it fills whatever the fixed-width keys leave.
            // Non-compact example: 96+52+52+110+76 = 386dp of keys plus 5 gaps of 6dp = 416dp, and
            // the space bar gets the rest of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spatiu),
            ) {
                TastaLata(
                    onClick = onGolire,
                    height = inaltime,
                    modifier = Modifier.width(if (compact) 78.dp else 96.dp),
                ) {
                    Icon(Icons.Outlined.LayersClear, contentDescription = "Golește")
                }
                // The dash and dot keys keep 52dp in both modes, unlike the other fixed keys.
                Tasta(
                    text = "-",
                    onClick = { onCaracter('-') },
                    height = inaltime,
                    modifier = Modifier.width(52.dp),
                )
                // Space is sent through onCaracter like any character, not through its own
                // callback.
                TastaLata(
                    onClick = { onCaracter(' ') },
                    height = inaltime,
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Outlined.SpaceBar, contentDescription = "Spațiu")
                }
                Tasta(
                    text = ".",
                    onClick = { onCaracter('.') },
                    height = inaltime,
                    modifier = Modifier.width(52.dp),
                )
                // This is the only key with selected set to true, so it alone is drawn in primary
                // colors.
                TastaLata(
                    onClick = onEnter,
                    height = inaltime,
                    modifier = Modifier.width(if (compact) 88.dp else 110.dp),
                    selected = true,
                ) {
                    // The caller can change the label through etichetaEnter, but the action is
                    // always onEnter.
                    Text(text = etichetaEnter)
                }
                TastaLata(
                    onClick = onInchide,
                    height = inaltime,
                    modifier = Modifier.width(if (compact) 62.dp else 76.dp),
                ) {
                    Icon(Icons.Outlined.KeyboardHide, contentDescription = "Închide tastatura")
                }
            }
        }
    }
}

@Composable
private fun Tasta(
    text: String,
    onClick: () -> Unit,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Adds only the titleMedium text style; size, colors and clicks come from TastaLata.
    TastaLata(onClick = onClick, height = height, modifier = modifier) {
        Text(text = text, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun TastaLata(
    onClick: () -> Unit,
    height: Dp,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable () -> Unit,
) {
    val forma = FormaButon
    // height is chained after the caller's modifier, so every key in a row has the same height
    // whatever width it is given. When selected, the border switches to the primary fill color and
    // so blends into the key.
    Surface(
        onClick = onClick,
        modifier = modifier.height(height),
        shape = forma,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
        ),
    ) {
        // The row fills the key's width so that the content is centered horizontally and
        // vertically inside the size the caller chose.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}
