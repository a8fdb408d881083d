package ro.evvarel.pos.license

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Magazinul local al licenței (DataStore de preferințe „licenta”), păstrat peste reporniri.
 */
internal val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "licenta")
