package com.VeldaVan.cpstunnel

/**
 * Wraps MainActivity.pickQrFromGallery as a no-argument callable function value.
 */
internal data class PickQrFromGallery(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.pickQrFromGallery()
}
