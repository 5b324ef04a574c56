package com.VeldaVan.cpstunnel

/**
 * Receiver is fixed at construction for this instance's whole lifetime.
 */
internal data class CopyDiagnostics(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).copyDiagnostics()
}
