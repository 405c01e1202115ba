/*
 * Stores a double under the key in the plugin's preferences DataStore and suspends until the edit
 * transaction completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

suspend fun SharedPreferencesPlugin.setDoubleValue(key: String, value: Double) {
    val preferencesKey = doublePreferencesKey(key)
    context.getSharedPreferencesDataStore().edit {
        it[preferencesKey] = value
    }
}
