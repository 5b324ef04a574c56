package com.VeldaVan.cpstunnel.config

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

private val Context.cpsSettingsDataStore by preferencesDataStore(
    name = "cps_settings_v1",
    // If the whole settings file is corrupted, replace it with empty preferences.
    corruptionHandler = ReplaceFileCorruptionHandler { PreferencesFactory.createEmpty() }
)
