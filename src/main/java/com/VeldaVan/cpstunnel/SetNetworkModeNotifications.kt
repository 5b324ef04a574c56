package com.VeldaVan.cpstunnel

/**
 * Arity 1 and descriptor "(Z)V" must match the target; equality compares both.
 */
internal data class SetNetworkModeNotifications(private val receiver: Any) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = (receiver as MainActivity).setNetworkModeNotifications(enabled)
}
