package com.VeldaVan.cpstunnel

/**
 * Arity 2 and two String descriptors must match; p1 and p2 keep order.
 */
internal data class PairDeviceWithPassword(private val receiver: Any) : (String, String) -> Unit {
    override operator fun invoke(p1: String, p2: String) = (receiver as MainActivity).pairDeviceWithPassword(p1, p2)
}
