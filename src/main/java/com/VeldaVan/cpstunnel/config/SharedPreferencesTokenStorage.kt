/*
 * Keeps the encrypted token envelope and the legacy token in two separate SharedPreferences
 * instances, each read and written under its own fixed key, to implement TokenStorage.
 */
package com.VeldaVan.cpstunnel.config

import android.content.SharedPreferences
import androidx.core.content.edit

internal class SharedPreferencesTokenStorage(
    private val securePreferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences
) : TokenStorage {
    override var envelope: String?
        get() = securePreferences.getString(KEY_ENVELOPE, null)
        set(value) {
            securePreferences.edit {
                // Assigning null removes the key instead of storing a value, so the getter's null
                // default then reports the envelope as absent.
                if (value == null) remove(KEY_ENVELOPE) else putString(KEY_ENVELOPE, value)
            }
        }

    override var legacy: String?
        get() = legacyPreferences.getString(KEY_LEGACY_TOKEN, null)
        set(value) {
            legacyPreferences.edit {
                // Same rule as the envelope: null deletes the legacy token from the legacy
                // preferences.
                if (value == null) remove(KEY_LEGACY_TOKEN) else putString(KEY_LEGACY_TOKEN, value)
            }
        }

    private companion object {
        const val KEY_ENVELOPE = "vpn_token_envelope_v1"
        const val KEY_LEGACY_TOKEN = "vpn_token"
    }
}
