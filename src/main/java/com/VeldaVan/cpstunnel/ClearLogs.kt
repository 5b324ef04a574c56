package com.VeldaVan.cpstunnel

/**
 * Exceptions thrown by the target method reach the caller unchanged.
 */
internal data class ClearLogs(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).clearLogs()
}
