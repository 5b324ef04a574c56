package com.VeldaVan.cpstunnel

/**
 * Arity 0 matches the empty invoke; change both together or neither.
 */
internal data class AddCurrentTrustedWifi(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).addCurrentTrustedWifi()
}
