package com.VeldaVan.cpstunnel

/**
 * Descriptor must stay in step with the parameter type, here a String.
 */
internal data class RemoveTrustedWifi(private val receiver: Any) : (String) -> Unit {
    override operator fun invoke(ssid: String) = (receiver as MainActivity).removeTrustedWifi(ssid)
}
