/*
 * Keeps fixed button contents as object fields, so every use gets the same lambda instance instead
 * of a new one on each recomposition.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Continutul fix al butoanelor din TelefonLayout, impartit de toate folosirile. */
internal object ContinutButoaneTelefon {
    /**
     * These button-content lambdas take RowScope as receiver, matching the content parameter of
     * PosButton.
     */
    val textGata: @Composable RowScope.() -> Unit = { Text("Gata") }
    /**
     * This is icon-button content, so it has no RowScope receiver; the description serves as its
     * accessible label.
     */
    val iconGolesteBon: @Composable () -> Unit = { Icon(Icons.Filled.DeleteSweep, contentDescription = "Golește bonul") }
    val textReconecteaza: @Composable RowScope.() -> Unit = { Text("Reconectează") }
    val textInchide: @Composable RowScope.() -> Unit = { Text("Închide") }
    val textDeconecteaza: @Composable RowScope.() -> Unit = { Text("Deconectează") }
    val textSetari: @Composable RowScope.() -> Unit = { Text("Setări") }
    val textAlegeProduse: @Composable RowScope.() -> Unit = { Text("Alege produse") }
    val textRenunta: @Composable RowScope.() -> Unit = { Text("Renunță") }
    val textGolesteTot: @Composable RowScope.() -> Unit = { Text("Golește tot") }
}

/** Continutul fix al butoanelor din ClassicGridLayout. */
internal object ContinutButoaneGrila {
    /**
     * Same text as textRenunta in the phone object, but a separate instance.
     */
    val textRenunta: @Composable RowScope.() -> Unit = { Text("Renunță") }
    val textStergeTotaLista: @Composable RowScope.() -> Unit = { Text("Șterge toată lista") }
}
