package com.VeldaVan.cpstunnel.vpn

import android.net.Network
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to bestPhysicalNetwork on the receiver, which must be a CpsVpnService or the cast
 * throws.
 */
internal class OnCreateNetworkProvider(receiver: Any) :
    FunctionReferenceImpl(0, receiver, CpsVpnService::class.java, "bestPhysicalNetwork", "bestPhysicalNetwork()Landroid/net/Network;", 0), () -> Network? {
    override fun invoke(): Network? = (this.receiver as CpsVpnService).bestPhysicalNetwork()
}
