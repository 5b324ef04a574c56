package com.VeldaVan.cpstunnel

/**
 * The zero arity must match the empty parameter list of invoke.
 */
internal data class PickQrFromGallery(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).pickQrFromGallery()
}
