/*
 * Draws a one-line phone header whose leading control is a back button when inapoi is given and
 * otherwise a menu button with a dropdown. The caller owns the menu's open state: it passes the
 * flag in as meniuDeschis and gets requested changes through onMeniu, so one flag and one set of
 * items serve whichever dropdown is on screen. A weighted title column takes the leftover width,
 * followed by the optional label, status chip and trailing menu.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.ui.common.StareCasaRail

// Header row of the phone layout: back or menu button, title with subtitle,
// optional label, register status chip and an optional right-hand menu.
internal class AntetTelefonLambda(
    val inapoi: (() -> Unit)?,
    val eticheta: (@Composable () -> Unit)?,
    val stareCasa: StareCasaRail?,
    val meniuDreapta: Boolean,
    val inapoiText: String,
    val onMeniu: (Boolean) -> Unit,
    val meniuDeschis: Boolean,
    val meniuItems: @Composable (() -> Unit),
    val titlu: String,
    val subtitlu: String?,
    val operator: String?,
    val onCasa: () -> Unit,
    val compactCasa: Boolean
) {
    /**
     * Invoking the object composes the whole row from its constructor values and keeps no state of
     * its own.
     */
    @Composable
    operator fun invoke() {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A non-null back action replaces the left menu, which is why the right-hand
                    // menu below requires inapoi to be non-null.
                    if (inapoi != null) {
                        IconButton(onClick = inapoi, content = { AntetTelefonInapoiContent(inapoiText) })
                    } else {
                        Box {
                            IconButton(
                                onClick = { onMeniu(true) },
                                content = { Icon(Icons.Filled.Menu, contentDescription = null) }
                            )
                            // The button only asks to open and dismissal only asks to close, so
                            // unless the caller feeds onMeniu back into meniuDeschis the menu
                            // never changes state.
                            DropdownMenu(expanded = meniuDeschis, onDismissRequest = { onMeniu(false) }, content = { AntetTelefonMeniuContent(meniuItems) })
                        }
                    }
                    // The weight lets this column absorb the width left by the fixed items, so
                    // long text ellipsizes. The subtitle wins over the operator: with subtitlu
                    // null and operator "02" the second line reads "Operator: 02", and with both
                    // null no second line is drawn.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            titlu,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        (subtitlu ?: operator?.let { "Operator: $it" })?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }

                    eticheta?.invoke()
                    stareCasa?.let {
                        // The large radius gives a pill shape, and clipping to the same shape
                        // keeps the click area and ripple inside it.
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = it.fundal(),
                            contentColor = it.continut(),
                            modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable(onClick = onCasa),
                            content = { AntetTelefonRailContent(it, compactCasa) }
                        )
                    }

                    // This needs a back action while the left menu needs its absence, so at most
                    // one dropdown exists and the shared meniuDeschis flag cannot open two.
                    if (inapoi != null && meniuDreapta) {
                        Box {
                            IconButton(
                                onClick = { onMeniu(true) },
                                content = { Icon(Icons.Filled.MoreVert, contentDescription = null) }
                            )
                            DropdownMenu(expanded = meniuDeschis, onDismissRequest = { onMeniu(false) }, content = { AntetTelefonMeniuContentAlt(meniuItems) })
                        }
                    }
                }
    }
}
