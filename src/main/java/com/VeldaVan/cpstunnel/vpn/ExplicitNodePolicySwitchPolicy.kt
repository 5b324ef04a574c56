/*
 * Switch only when a carrier is active, a node is selected, and it is not already HYSTERIA on that
 * node.
 */
package com.VeldaVan.cpstunnel.vpn

internal object ExplicitNodePolicySwitchPolicy {
    fun shouldSwitch(
        activeCarrier: VpnCarrier?,
        activeNodeId: String,
        selectedNodeId: String,
    ): Boolean =
        activeCarrier != null &&
            selectedNodeId.isNotBlank() &&
            (activeCarrier != VpnCarrier.HYSTERIA ||
                activeNodeId != selectedNodeId)
}
