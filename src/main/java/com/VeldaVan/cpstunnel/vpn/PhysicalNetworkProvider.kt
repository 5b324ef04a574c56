/*
 * Supplies the service's best physical network, as a no-argument function returning a nullable
 * Network.
 */
package com.VeldaVan.cpstunnel.vpn

import android.net.Network

/**
 * Forwards to bestPhysicalNetwork on the service.
 */
internal class PhysicalNetworkProvider(private val service: CpsVpnService) : () -> Network? {
    override fun invoke(): Network? = service.bestPhysicalNetwork()
}
