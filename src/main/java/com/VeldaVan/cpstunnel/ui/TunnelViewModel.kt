/*
 * Keeps one settings repository, one provisioning repository and a Compose-observable config
 * message together, so screens reading this ViewModel share the same instances.
 */
package com.VeldaVan.cpstunnel.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.provisioning.ProvisioningRepository

/** Holds UI state that should survive configuration changes. */
class TunnelViewModel(application: Application) : AndroidViewModel(application) {
    val settings = TunnelSettingsRepository(application)
    val provisioning = ProvisioningRepository()
    /**
     * Starts empty; assigning to value recomposes any composable that reads it.
     */
    val configMessage: MutableState<String> = mutableStateOf("")
}
