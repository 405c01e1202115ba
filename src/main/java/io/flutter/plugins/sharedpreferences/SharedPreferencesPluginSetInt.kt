/*
 * Stores the value as a Long under a long preferences key in the DataStore and suspends until the
 * edit completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

suspend fun SharedPreferencesPlugin.setIntValue(key: String, value: Long) {
    val preferencesKey = longPreferencesKey(key)
    context.getSharedPreferencesDataStore().edit {
        it[preferencesKey] = value
    }
}
