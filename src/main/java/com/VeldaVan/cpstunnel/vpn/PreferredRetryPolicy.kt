package com.VeldaVan.cpstunnel.vpn

import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.network.MobileAccessMode

/**
 * Decides whether to retry the preferred node; only a Yandex carrier
 * outside relay-only and whitelist-only modes qualifies, and not while already on that node.
 */
object PreferredRetryPolicy {
    fun shouldRetry(
        connectionMode: ConnectionMode,
        activeCarrier: VpnCarrier?,
        activeNodeId: String,
        preferredNodeId: String,
        accessMode: MobileAccessMode?,
    ): Boolean = when {
        // Mode and id exclusions come before any carrier check, so they refuse every carrier.
        connectionMode == ConnectionMode.RELAY_ONLY -> false
        preferredNodeId.isBlank() -> false
        activeNodeId == preferredNodeId -> false
        accessMode == MobileAccessMode.WHITELIST_ONLY -> false
        activeCarrier == null -> false
        activeCarrier == VpnCarrier.HYSTERIA -> false
        // Only one carrier passes; null and all others return false.
        activeCarrier != VpnCarrier.YANDEX -> false
        else -> true
    }
}
