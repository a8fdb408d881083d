package ro.evvarel.pos.ui.layouts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Continutul fix al butoanelor din TelefonLayout, impartit de toate folosirile. */
internal object ComposableSingletonsTelefonLayoutKt {
    val lambda_10: @Composable RowScope.() -> Unit = { Text("Gata") }
    val lambda_11: @Composable () -> Unit = { Icon(Icons.Filled.DeleteSweep, contentDescription = "Golește bonul") }
    val lambda_20: @Composable RowScope.() -> Unit = { Text("Reconectează") }
    val lambda_21: @Composable RowScope.() -> Unit = { Text("Închide") }
    val lambda_23: @Composable RowScope.() -> Unit = { Text("Deconectează") }
    val lambda_24: @Composable RowScope.() -> Unit = { Text("Setări") }
    val lambda_26: @Composable RowScope.() -> Unit = { Text("Alege produse") }
    val lambda_27: @Composable RowScope.() -> Unit = { Text("Renunță") }
    val lambda_28: @Composable RowScope.() -> Unit = { Text("Golește tot") }
}

/** Continutul fix al butoanelor din ClassicGridLayout. */
internal object ComposableSingletonsClassicGridLayoutKt {
    val lambda5: @Composable RowScope.() -> Unit = { Text("Renunță") }
    val lambda6: @Composable RowScope.() -> Unit = { Text("Șterge toată lista") }
}
