/*
 * Stores client settings in a Preferences DataStore named cps_settings behind blocking getters and
 * setters, and moves chosen SharedPreferences keys into it once. ensureMigrated copies String,
 * Boolean and Int values and sets a flag in the same edit, then deletes the legacy keys, so it
 * must run before reads if migrated values are to be seen. Every public call runs its DataStore
 * work through io, so each call blocks its caller until the read or edit completes.
 */
package com.VeldaVan.cpstunnel.config

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

private val Context.cpsSettingsDataStore by preferencesDataStore(
    name = "cps_settings",
    // If the whole settings file is corrupted, replace it with empty preferences.
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() }
)

/**
 * Хранит настройки клиента в DataStore. Существующие SharedPreferences
 * переносятся один раз ключ-в-ключ с сохранением значений.
 */
class ClientSettingsDataStore(
    context: Context,
    private val legacy: SharedPreferences,
    private val legacyKeysToMigrate: Set<String>,
) {
    // Taken from applicationContext so every instance, whatever Context it is given, uses the one
    // cps_settings store declared by the top-level delegate.
    private val dataStore = context.applicationContext.cpsSettingsDataStore

    fun ensureMigrated() = io {
        // Set inside the edit transform so only the call that actually copied values clears the
        // legacy store.
        var completed = false
        dataStore.edit { preferences ->
            if (preferences[MIGRATED] != true) {
                // A snapshot of all legacy entries, read once inside the transform.
                val values = legacy.all
                // Missing keys and values of other types, such as Long, Float or string sets, are
                // not copied.
                legacyKeysToMigrate.forEach { name ->
                    when (val value = values[name]) {
                        is String -> preferences[stringPreferencesKey(name)] = value
                        is Boolean -> preferences[booleanPreferencesKey(name)] = value
                        is Int -> preferences[intPreferencesKey(name)] = value
                    }
                }
                // Written in the same edit as the values, so the copy and the flag are saved
                // together and later calls do nothing.
                preferences[MIGRATED] = true
                completed = true
            }
        }
        // Legacy keys are cleared only after the DataStore edit, flag included, has been written,
        // and only by the call that migrated; a failed commit throws IllegalStateException.
        if (completed && !legacy.edit().apply { legacyKeysToMigrate.forEach { remove(it) } }.commit()) {
            error("Не удалось завершить миграцию настроек клиента")
        }
    }

    // A missing key returns the fallback; for string the fallback defaults to an empty string.
    fun string(name: String, fallback: String = ""): String = read(stringPreferencesKey(name), fallback)
    fun boolean(name: String, fallback: Boolean): Boolean = read(booleanPreferencesKey(name), fallback)
    fun int(name: String, fallback: Int): Int = read(intPreferencesKey(name), fallback)
    fun putString(name: String, value: String) = write(stringPreferencesKey(name), value)
    fun putBoolean(name: String, value: Boolean) = write(booleanPreferencesKey(name), value)
    fun putInt(name: String, value: Int) = write(intPreferencesKey(name), value)
    // Keys are matched on name only, so entries are removed whatever their stored type, and
    // unknown names are ignored.
    fun remove(vararg names: String) = io {
        dataStore.edit { preferences ->
            preferences.asMap().keys.filter { it.name in names }.forEach { preferences.remove(it) }
        }
    }

    // Значение другого типа под тем же ключом удаляется, возвращается fallback.
    private fun <T> read(key: Preferences.Key<T>, fallback: T): T = io {
        try {
            // first() takes the current snapshot of the data flow, so each call sees the stored
            // state at that moment.
            dataStore.data.first()[key] ?: fallback
        } catch (e: ClassCastException) {
            // With the mistyped key removed, the next read finds no value and returns the fallback
            // without throwing, e.g. reading as an Int a key stored as a String.
            dataStore.edit { it.remove(key) }
            fallback
        }
    }

    private fun <T> write(key: Preferences.Key<T>, value: T) {
        io { dataStore.edit { it[key] = value } }
    }

    // Blocks the calling thread until the DataStore call finishes.
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    companion object {
        /**
         * Stored alongside the settings; once true, ensureMigrated leaves both stores untouched.
         */
        private val MIGRATED = booleanPreferencesKey("__shared_preferences_migrated_v1")
    }
}
