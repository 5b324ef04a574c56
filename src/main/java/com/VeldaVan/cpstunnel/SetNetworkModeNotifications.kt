package com.VeldaVan.cpstunnel

/**
 * Boolean function object forwarding enabled straight to MainActivity.setNetworkModeNotifications.
 */
internal data class SetNetworkModeNotifications(private val activity: MainActivity) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = activity.setNetworkModeNotifications(enabled)
}
