package com.VeldaVan.cpstunnel

/**
 * Arity 1 and descriptor "(Z)V" must match the target; equality compares both.
 */
internal data class SetNetworkModeNotifications(private val receiver: Any) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = (receiver as MainActivity).setNetworkModeNotifications(p1)
}
