/*
 * Adapts MainActivity.createCabinetLoginCode into a no-argument function value for callers.
 */
package com.VeldaVan.cpstunnel

internal data class CreateCabinetLoginCode(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.createCabinetLoginCode()
}
