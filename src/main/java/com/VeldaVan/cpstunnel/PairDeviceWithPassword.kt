package com.VeldaVan.cpstunnel

/**
 * Arity 2 and two String descriptors must match; email and password keep order.
 */
internal data class PairDeviceWithPassword(private val receiver: Any) : (String, String) -> Unit {
    override operator fun invoke(email: String, password: String) = (receiver as MainActivity).pairDeviceWithPassword(email, password)
}
