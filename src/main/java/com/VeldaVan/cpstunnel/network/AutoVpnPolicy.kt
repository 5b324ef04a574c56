/*
 * Decides an automatic VPN start or stop; action ignores all four inputs and returns NONE.
 */
package com.VeldaVan.cpstunnel.network

import com.VeldaVan.cpstunnel.vpn.TunnelState

object AutoVpnPolicy {
    fun action(
        stableMode: MobileAccessMode,
        autoSwitchEnabled: Boolean,
        vpnStatus: TunnelState.Status,
        manualSuppressedMode: MobileAccessMode?,
    ): AutoVpnAction = AutoVpnAction.NONE
}
