package ro.evvarel.pos.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.net.URI

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pos_config")

// ── Helperi pentru extragerea gazdei și portului dintr-o adresă URL ───────────

private fun gazdaDinUrl(url: String): String? =
    runCatching { URI(url.trim()).host }.getOrNull()?.takeIf { it.isNotBlank() }

/**
 * URI.port is -1 when the URL has no explicit port, and that case becomes null like an unparsable
 * URL.
 */
private fun portDinUrl(url: String): Int? =
    runCatching { URI(url.trim()).port }.getOrNull()?.takeIf { it > 0 }
