package ro.evvarel.pos.license

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Stocare aparatului pentru licență — DataStore Preferences.
 *
 * Antifraudă:
 *  - `marcheazaVerificare` ridică `ora_maxima` = max(stocată curentă, oraServer)
 *    — dacă ceasul e dat înapoi, `ora_maxima` păstrează cel mai înalt timp văzut.
 */
class LicenseStore(context: Context) {

    private val ds = context.applicationContext.licenseDataStore

    /** Starea licenței citită din DataStore; un server gol revine la `SERVER_IMPLICIT`. */
    val stare: Flow<LicenseState> = ds.data.map { prefs ->
        LicenseState(
            token = prefs[Keys.token]?.let { LicenseToken.verificaSiCiteste(it) },
            cheie = prefs[Keys.cheie].orEmpty(),
            serverUrl = prefs[Keys.serverUrl].orEmpty().ifBlank { SERVER_IMPLICIT },
            ultimaVerificare = prefs[Keys.ultimaVerificare] ?: 0L,
            oraMaxima = prefs[Keys.oraMaxima] ?: 0L,
            revocataLa = prefs[Keys.revocata] ?: 0L,
        )
    }

    suspend fun salveazaLicenta(token: String, cheie: String) {
        ds.edit {
            it[Keys.token] = token
            it[Keys.cheie] = cheie
            // A newly saved license drops any earlier revocation stamp.
            it.remove(Keys.revocata)
        }
    }

    suspend fun salveazaToken(token: String) {
        ds.edit { it[Keys.token] = token }
    }

    suspend fun salveazaServer(url: String) {
        // Whitespace and trailing slashes are dropped; a blank value reads back as
        // SERVER_IMPLICIT.
        ds.edit { it[Keys.serverUrl] = url.trim().trimEnd('/') }
    }

    /** Actualizează `ultima_verificare` (local) și `ora_maxima` (din răspunsul serverului). */
    suspend fun marcheazaVerificare(oraServer: Long) {
        ds.edit { prefs ->
            prefs[Keys.ultimaVerificare] = System.currentTimeMillis()
            // Only ever raises the value, so setting the device clock back cannot lower it; an
            // absent value reads as 0, so the first server time is stored as is.
            prefs[Keys.oraMaxima] = max(prefs[Keys.oraMaxima] ?: 0L, oraServer)
        }
    }

    /** Ridică `ora_maxima` la `ora` dacă aceasta e mai mare. */
    suspend fun ridicaOraMaxima(ora: Long) {
        ds.edit { prefs ->
            prefs[Keys.oraMaxima] = max(prefs[Keys.oraMaxima] ?: 0L, ora)
        }
    }

    /** Marchează licența ca revocată la momentul curent. */
    suspend fun marcheazaRevocata() {
        ds.edit { it[Keys.revocata] = System.currentTimeMillis() }
    }

    suspend fun sterge() {
        // Also removes the server URL, so stare falls back to SERVER_IMPLICIT.
        ds.edit { it.clear() }
    }

    private object Keys {
        val token = stringPreferencesKey("token")
        val cheie = stringPreferencesKey("cheie")
        val serverUrl = stringPreferencesKey("server_url")
        val ultimaVerificare = longPreferencesKey("ultima_verificare")
        val oraMaxima = longPreferencesKey("ora_maxima")
        /**
         * These strings name data already on disk; renaming one loses its stored value.
         */
        val revocata = longPreferencesKey("revocata_la")
    }

    companion object {
        /** Serverul implicit, folosit când nu e salvat altul. */
        const val SERVER_IMPLICIT = "https://activare.example"
    }
}

/**
 * Magazinul local al licenței (DataStore de preferințe „licenta”), păstrat peste reporniri.
 */
internal val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "licenta")
