package com.VeldaVan.cpstunnel

/**
 * String-taking function passing the SSID unchanged to activity.removeTrustedWifi.
 */
internal data class RemoveTrustedWifi(private val activity: MainActivity) : (String) -> Unit {
    override operator fun invoke(ssid: String) = activity.removeTrustedWifi(ssid)
}
