/*
 * Maps the mobile access mode and current VPN carrier to a route switch, acting only in AUTO
 * connection mode. When relay is not allowed, the only possible switch is from YANDEX to direct.
 * immediateFailoverAction reacts to an observed mode and can only push toward relay. action uses
 * the stable mode and can also send YANDEX back to direct. shouldAbandonCurrentAfterFailedSwitch
 * tells the caller to drop the current carrier after a failed move to relay.
 */
package com.VeldaVan.cpstunnel.network

import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.vpn.VpnCarrier

object ConfirmedNetworkRoutePolicy {
    fun immediateFailoverAction(
        observedMode: MobileAccessMode,
        connectionMode: ConnectionMode,
        currentCarrier: VpnCarrier?,
        relayAllowed: Boolean = true,
    ): ConfirmedNetworkRouteAction =
        when {
            connectionMode != ConnectionMode.AUTO -> ConfirmedNetworkRouteAction.NONE
            !relayAllowed -> if (currentCarrier == VpnCarrier.YANDEX) {
                ConfirmedNetworkRouteAction.SWITCH_DIRECT
            } else {
                ConfirmedNetworkRouteAction.NONE
            }

            // Every carrier except YANDEX, including null, gets SWITCH_RELAY here; HYSTERIA on
            // WHITELIST_ONLY is one example.
            observedMode == MobileAccessMode.WHITELIST_ONLY &&
                currentCarrier != VpnCarrier.YANDEX -> ConfirmedNetworkRouteAction.SWITCH_RELAY

            else -> ConfirmedNetworkRouteAction.NONE
        }

    /**
     * True for exactly one combination: AUTO, WHITELIST_ONLY, current HYSTERIA and failed target
     * YANDEX. A null observed mode gives false.
     */
    fun shouldAbandonCurrentAfterFailedSwitch(
        observedMode: MobileAccessMode?,
        connectionMode: ConnectionMode,
        currentCarrier: VpnCarrier?,
        failedTarget: VpnCarrier,
    ): Boolean =
        connectionMode == ConnectionMode.AUTO &&
            observedMode == MobileAccessMode.WHITELIST_ONLY &&
            currentCarrier == VpnCarrier.HYSTERIA &&
            failedTarget == VpnCarrier.YANDEX

    fun action(
        stableMode: MobileAccessMode,
        connectionMode: ConnectionMode,
        currentCarrier: VpnCarrier?,
        relayAllowed: Boolean = true,
    ): ConfirmedNetworkRouteAction {
        if (connectionMode != ConnectionMode.AUTO) return ConfirmedNetworkRouteAction.NONE
        if (!relayAllowed) {
            return if (currentCarrier == VpnCarrier.YANDEX) {
                ConfirmedNetworkRouteAction.SWITCH_DIRECT
            } else {
                ConfirmedNetworkRouteAction.NONE
            }
        }
        // Example: WHITELIST_ONLY with HYSTERIA gives SWITCH_RELAY, and OPEN_INTERNET with YANDEX
        // gives SWITCH_DIRECT.
        return when (stableMode) {
            MobileAccessMode.WHITELIST_ONLY -> if (currentCarrier == VpnCarrier.YANDEX) {
                ConfirmedNetworkRouteAction.NONE
            } else {
                ConfirmedNetworkRouteAction.SWITCH_RELAY
            }

            // This when must cover every carrier, so adding a VpnCarrier value requires a branch
            // here.
            MobileAccessMode.OPEN_INTERNET -> when (currentCarrier) {
                null -> ConfirmedNetworkRouteAction.NONE
                VpnCarrier.YANDEX -> ConfirmedNetworkRouteAction.SWITCH_DIRECT
                VpnCarrier.HYSTERIA -> ConfirmedNetworkRouteAction.NONE
            }

            // When the mode is unclear or there is no mobile network, the route is never changed.
            MobileAccessMode.UNKNOWN,
            MobileAccessMode.NO_MOBILE_NETWORK -> ConfirmedNetworkRouteAction.NONE
        }
    }
}
