package com.VeldaVan.cpstunnel

/**
 * Boolean function value passing enabled unchanged to activity.setTrustedWifiEnabled.
 */
internal data class SetTrustedWifiEnabled(private val activity: MainActivity) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = activity.setTrustedWifiEnabled(enabled)
}
