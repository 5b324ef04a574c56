package com.VeldaVan.cpstunnel.vpn

import android.net.Network

/**
 * Forwards to bestPhysicalNetwork on the receiver, which must be a CpsVpnService or the cast
 * throws.
 */
internal class HysteriaProtectorNetwork(private val receiver: Any) : () -> Network? {
    override fun invoke(): Network? = (this.receiver as CpsVpnService).bestPhysicalNetwork()
}
