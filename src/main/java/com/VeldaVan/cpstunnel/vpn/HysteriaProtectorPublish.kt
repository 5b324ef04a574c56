package com.VeldaVan.cpstunnel.vpn

import android.net.Network

/**
 * Forwards the network to publishUnderlyingNetwork on the receiver, which must be a CpsVpnService.
 */
internal class HysteriaProtectorPublish(private val receiver: Any) : (Network) -> Unit {
    override fun invoke(p1: Network) {
        (this.receiver as CpsVpnService).publishUnderlyingNetwork(p1)
    }
}
