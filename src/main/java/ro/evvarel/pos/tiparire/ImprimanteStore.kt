package ro.evvarel.pos.tiparire

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Persistă configurația de imprimante în fișierul privat al aplicației (`imprimante.json`)
 * și o expune ca [StateFlow] prin [config].
 */
class ImprimanteStore(context: Context) {
    private val fisier = File(context.applicationContext.filesDir, "imprimante.json")

    private val _config = MutableStateFlow(ConfigTiparire())
    val config: StateFlow<ConfigTiparire> = _config.asStateFlow()

    /** Citește din disc. Dacă fișierul lipsește sau e invalid, păstrează valorile implicite. */
    suspend fun incarca() {
        withContext(Dispatchers.IO) {
            // A missing file is not an error: the defaults from the constructor stay in place.
            if (!fisier.isFile) return@withContext
            // Read and parse failures are both caught, so a broken file leaves the current config
            // unchanged.
            runCatching { ConfigTiparire.dinJson(JSONObject(fisier.readText())) }
                .onSuccess { _config.value = it }
            // Fișier corupt → ignorat, păstrăm implicitul.
        }
    }

    /**
     * Actualizează [config] și scrie configurația printr-un fișier temporar redenumit
     * peste cel existent.
     */
    suspend fun salveaza(config: ConfigTiparire) {
        val curat = config.curatat()
        // The in-memory state is updated before the disk write, so collectors see the new config
        // even if writing fails.
        _config.value = curat
        withContext(Dispatchers.IO) {
            // The temp file sits in the same directory as the target, so the rename stays on one
            // filesystem.
            val tmp = File(fisier.parentFile, fisier.name + ".tmp")
            tmp.writeText(curat.toJson().toString())
            // If renaming over the existing file fails, the old file is deleted and the rename
            // retried.
            if (!tmp.renameTo(fisier)) {
                fisier.delete()
                tmp.renameTo(fisier)
            }
        }
    }
}
