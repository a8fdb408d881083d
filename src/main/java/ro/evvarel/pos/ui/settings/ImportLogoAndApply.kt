package ro.evvarel.pos.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Taieri

internal suspend fun importLogoAndApply(
    onCfg: (ConfigTiparire) -> Unit,
    cfg: ConfigTiparire,
    context: Context,
    uri: Uri,
    lucreaza: MutableState<Boolean>,
) {
    // The busy flag is cleared even when the image cannot be read; then, as when importaLogo returns
    // null, the config is left unchanged.
    val nume = try {
        withContext(Dispatchers.IO) { importaLogo(context, uri) }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    } finally {
        lucreaza.value = false
    }
    // A new logo starts with no cropped margins.
    if (nume != null) onCfg(cfg.copy(logoNota = nume, logoTaiere = Taieri()))
}

/** Copiază imaginea aleasă în fișierele aplicației ca logo al notei; întoarce numele fișierului, sau null. */
internal fun importaLogo(context: Context, uri: Uri): String? {
    val nume = "logo_nota_${System.currentTimeMillis()}"
    return context.contentResolver.openInputStream(uri)?.use { intrare ->
        File(context.filesDir, nume).outputStream().use { intrare.copyTo(it) }
        nume
    }
}
