package com.VeldaVan.cpstunnel

/**
 * Internal visibility limits construction of these references to this module.
 */
internal data class ScanQr(private val receiver: Any) : () -> Unit {
    override operator fun invoke() = (receiver as MainActivity).scanQr()
}
