package com.VeldaVan.cpstunnel

/**
 * Runs on whatever thread calls invoke; no thread switch happens here.
 */
internal data class OpenAccountDeletion(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).openAccountDeletion()
}
