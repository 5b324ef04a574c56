package com.VeldaVan.cpstunnel

/**
 * Instances bound to the same activity compare equal by owner, name, signature.
 */
internal data class SetTrustedWifiEnabled(private val receiver: Any) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = (receiver as MainActivity).setTrustedWifiEnabled(enabled)
}
