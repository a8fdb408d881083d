/*
 * Builds a Compose ImageBitmap from the stored logo file by handing its path, cfg.logoLatime,
 * cfg.logoNuante and the current taiere value to EscPos.imagineMonocroma.
 */
package ro.evvarel.pos.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.EscPos
import ro.evvarel.pos.tiparire.LatimeHartie
import ro.evvarel.pos.tiparire.Rand
import ro.evvarel.pos.tiparire.Taieri

// Preview of the receipt logo, rendered the way an 80 mm printer would print it.
internal fun loadLogoBitmap(
    context: Context,
    nume: String,
    cfg: ConfigTiparire,
    taiere: MutableState<Taieri>,
): ImageBitmap? {
    val f = File(context.filesDir, nume)
    // Returns null, with no preview, when the name is missing or names a directory.
    if (!f.isFile) return null
    val bmp = EscPos.imagineMonocroma(
        Rand.Imagine(f.absolutePath, cfg.logoLatime, cfg.logoNuante, taiere.value),
        LatimeHartie.MM80,
    )
    // A null result from imagineMonocroma also comes back as null.
    return bmp?.asImageBitmap()
}
