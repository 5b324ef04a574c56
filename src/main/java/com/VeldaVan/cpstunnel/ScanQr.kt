package com.VeldaVan.cpstunnel

/**
 * Wraps activity.scanQr as a function value; data-class equality compares the activity.
 */
internal data class ScanQr(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.scanQr()
}
