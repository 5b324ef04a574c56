package com.VeldaVan.cpstunnel

/**
 * Keeps no state of its own; each call forwards to the activity.
 */
internal data class CreateCabinetLoginCode(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).createCabinetLoginCode()
}
