/*
 * Callable wrapper forwarding to activity.addCurrentTrustedWifi; equal wrappers share one
 * activity.
 */
package com.VeldaVan.cpstunnel

internal data class AddCurrentTrustedWifi(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.addCurrentTrustedWifi()
}
