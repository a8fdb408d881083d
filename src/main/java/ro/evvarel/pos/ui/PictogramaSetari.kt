/*
 * Holds a settings-gear icon as a stored composable lambda with a fixed 24 dp size, so callers
 * draw it by invoking continut inside their own composable content.
 */
package ro.evvarel.pos.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PictogramaSetari {
  val continut: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = "Setări",
      modifier = Modifier.size(24.dp),
    )
  }
}
