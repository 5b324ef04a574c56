/*
 * Decides when billing data is refetched: always when forced or when the timestamp is missing,
 * zero, negative or in the future.
 */
package com.VeldaVan.cpstunnel.vpn

internal object AdminBillingRefreshPolicy {

    const val REFRESH_INTERVAL_MS: Long = 10 * 60 * 1000L

    fun shouldRefresh(
        snapshot: AdminBillingSnapshot?,
        nowMillis: Long,
        force: Boolean,
    ): Boolean {
        if (force) {
            return true
        }
        val receivedAt =
            snapshot?.receivedAtMillis?.takeIf { it > 0 && nowMillis >= it }
                ?: return true
        // Example: received 1,000,000 and now 1,600,000 gives exactly 600,000, so it refreshes.
        return nowMillis - receivedAt >= REFRESH_INTERVAL_MS
    }
}
