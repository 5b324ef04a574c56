/*
 * The monitor runs only when it is enabled and the VPN is CONNECTING or CONNECTED. The when must
 * cover every status, so each new status has to be classified here.
 */
package com.VeldaVan.cpstunnel.network

import com.VeldaVan.cpstunnel.vpn.TunnelState

object MonitorLifecyclePolicy {
    fun shouldRun(
        enabled: Boolean,
        vpnStatus: TunnelState.Status,
    ): Boolean =
        enabled && when (vpnStatus) {
            TunnelState.Status.CONNECTING,
            TunnelState.Status.CONNECTED -> true

            TunnelState.Status.DISCONNECTED,
            TunnelState.Status.STOPPING,
            TunnelState.Status.ERROR -> false
        }
}
