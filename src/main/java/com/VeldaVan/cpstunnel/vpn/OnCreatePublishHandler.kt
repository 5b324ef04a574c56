package com.VeldaVan.cpstunnel.vpn

import android.net.Network
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the network to publishUnderlyingNetwork on the receiver, which must be a CpsVpnService.
 */
internal class OnCreatePublishHandler(receiver: Any) :
    FunctionReferenceImpl(1, receiver, CpsVpnService::class.java, "publishUnderlyingNetwork", "publishUnderlyingNetwork(Landroid/net/Network;)V", 0), (Network) -> Unit {
    override fun invoke(p1: Network) {
        (this.receiver as CpsVpnService).publishUnderlyingNetwork(p1)
    }
}
