package com.VeldaVan.cpstunnel

/**
 * Holds a strong reference to the activity while this lambda lives.
 */
internal data class OpenCabinet(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).openCabinet()
}
