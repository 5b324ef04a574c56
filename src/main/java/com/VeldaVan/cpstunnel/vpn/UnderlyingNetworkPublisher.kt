/*
 * Lets a component report the chosen underlying network as a plain function, forwarding it to the
 * service.
 */
package com.VeldaVan.cpstunnel.vpn

import android.net.Network

/**
 * Forwards the network to publishUnderlyingNetwork on the service.
 */
internal class UnderlyingNetworkPublisher(private val service: CpsVpnService) : (Network) -> Unit {
    override fun invoke(network: Network) {
        service.publishUnderlyingNetwork(network)
    }
}
