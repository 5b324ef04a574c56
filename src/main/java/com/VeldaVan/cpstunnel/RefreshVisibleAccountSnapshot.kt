package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.network.ControlApiRoutePolicy
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.delay

/**
 * Fetches and applies the account snapshot belonging to the currently visible token.
 *
 * @param retryOnceOnFailure When true, a failed fetch is retried once after a short delay,
 * provided the stored token has not changed in the meantime.
 */
internal suspend fun MainActivity.refreshVisibleAccountSnapshot(token: String, retryOnceOnFailure: Boolean) {
    // Computed once, so a retry uses the same route.
    val preferRelay = ControlApiRoutePolicy.preferRelayForActiveTransport(TunnelState.current().transport)
    val firstAttempt = fetchAccount(token, preferRelay)
    val result = if (firstAttempt.isFailure && retryOnceOnFailure) {
        delay(MainActivity.FOREGROUND_REFRESH_RETRY_MS)
        // If the stored token changed during the delay, stop without retrying or applying
        // anything, since the result would belong to another token.
        if (token != settings.token.trim()) return
        fetchAccount(token, preferRelay)
    } else firstAttempt

    result.onSuccess {
        settings.cacheAccount(it)
        TunnelState.updateAccount(it)
        normalizeConnectionModeForAccount(it, reconnect = false)
    }
}
