/*
 * Chooses which carrier, YANDEX or HYSTERIA, to use at startup and after a carrier is lost or an
 * attempt fails, and how long to wait before retrying. The object holds no state, so each function
 * is a pure decision over its arguments and callers may invoke them in any order.
 */
package com.VeldaVan.cpstunnel.vpn

import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.network.MobileAccessMode

internal object CarrierRecoveryPolicy {

    private const val INITIAL_RETRY_DELAY_MS = 15_000L
    private const val SECOND_RETRY_DELAY_MS = 30_000L
    private const val MAX_RETRY_DELAY_MS = 60_000L

    fun initialCarrier(
        forceRelay: Boolean,
        startupMode: MobileAccessMode? = null,
        relayAvailable: Boolean = false,
    ): VpnCarrier {
        // Forcing the relay wins over everything else, so YANDEX is returned even when
        // relayAvailable is false.
        if (forceRelay) return VpnCarrier.YANDEX
        return if (
            startupMode == MobileAccessMode.WHITELIST_ONLY &&
            relayAvailable
        ) {
            VpnCarrier.YANDEX
        } else {
            VpnCarrier.HYSTERIA
        }
    }

    /**
     * Only a lost HYSTERIA in auto mode with a relay configured moves to YANDEX; any other loss
     * keeps the same carrier.
     */
    fun nextAfterLoss(
        lost: VpnCarrier,
        autoMode: Boolean,
        relayConfigured: Boolean,
    ): VpnCarrier =
        if (lost == VpnCarrier.HYSTERIA && autoMode && relayConfigured) {
            VpnCarrier.YANDEX
        } else {
            lost
        }

    fun afterDirectExhausted(
        connectionMode: ConnectionMode,
        relayAvailable: Boolean,
    ): VpnCarrier? =
        if (connectionMode == ConnectionMode.AUTO && relayAvailable) {
            VpnCarrier.YANDEX
        } else {
            null
        }

    fun afterRelayCandidateFailure(
        connectionMode: ConnectionMode,
        accessMode: MobileAccessMode?,
        directCandidatesRemaining: Boolean,
        relayAvailable: Boolean,
    ): VpnCarrier? {
        // Relay-only never falls back to HYSTERIA; null means no carrier is left to try.
        if (connectionMode == ConnectionMode.RELAY_ONLY) {
            return if (relayAvailable) VpnCarrier.YANDEX else null
        }
        if (connectionMode != ConnectionMode.AUTO) {
            return if (directCandidatesRemaining) VpnCarrier.HYSTERIA else null
        }
        // In AUTO, a whitelist-only network tries the relay before any remaining direct
        // candidates; otherwise direct candidates come first.
        if (accessMode == MobileAccessMode.WHITELIST_ONLY && relayAvailable) {
            return VpnCarrier.YANDEX
        }
        if (directCandidatesRemaining) return VpnCarrier.HYSTERIA
        if (relayAvailable) return VpnCarrier.YANDEX
        return null
    }

    fun retryDelayMillis(failureCount: Int): Long =
        when (failureCount.coerceAtLeast(0)) {
            0 -> INITIAL_RETRY_DELAY_MS
            1 -> SECOND_RETRY_DELAY_MS
            else -> MAX_RETRY_DELAY_MS
        }

    fun isTerminalRelayFailure(connectionMode: ConnectionMode): Boolean = false
}
