package com.VeldaVan.cpstunnel

/**
 * Unit return matches the "V" at the end of the descriptor.
 */
internal data class OpenTopUp(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).openTopUp()
}
