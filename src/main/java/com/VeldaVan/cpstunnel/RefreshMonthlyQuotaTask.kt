/*
 * Refreshes the monthly traffic quota along with the admin-stats permission, admin billing and
 * account data, and can retry once after a delay. The network work runs on the IO dispatcher and
 * is packed into one payload. That payload is applied to settings, TunnelState and the UI state
 * only while the refresh ticket is still current. A forced refresh also reports success or failure
 * through configMessageState.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaSnapshot
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds the quota, then whether admin stats are allowed (null when that call failed), then the
 * billing result (null unless allowed) paired with the account (null on failure).
 */
private typealias QuotaRefreshPayload = Triple<
    MonthlyQuotaSnapshot,
    Boolean?,
    Pair<Result<AdminBillingSnapshot>?, AccountSnapshot?>
    >

internal suspend fun MainActivity.refreshMonthlyQuotaTask(
    token: String,
    force: Boolean,
    retryOnceOnFailure: Boolean,
    refreshTicket: AccessRefreshEpoch.Ticket,
) {
    suspend fun fetchQuotaAndAccount(): Result<QuotaRefreshPayload> =
        withContext(Dispatchers.IO) {
            try {
                val quota = ControlPlaneClient()
                    .monthlyQuota(settings.serviceUrl, token, force)
                    .getOrThrow()
                // Only a quota failure fails the whole fetch, because the permission and account
                // calls fall back to null through getOrNull.
                val adminStatsAllowed = ControlPlaneClient()
                    .adminStatsAllowed(settings.serviceUrl, token)
                    .getOrNull()
                // Billing is fetched only when permission is explicitly true, so both false and
                // null skip it.
                val billingRefresh = if (adminStatsAllowed == true) {
                    fetchAdminBilling(token)
                } else {
                    null
                }
                val account = ControlPlaneClient()
                    .account(settings.serviceUrl, token)
                    .getOrNull()
                Result.success(Triple(quota, adminStatsAllowed, billingRefresh to account))
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    var result = fetchQuotaAndAccount()
    // A failure is retried at most once, and a second failure is kept as the final result.
    if (result.isFailure && retryOnceOnFailure) {
        delay(MainActivity.FOREGROUND_REFRESH_RETRY_MS)
        // The token may have changed while waiting; skip the retry then.
        if (token != settings.token.trim()) return
        result = fetchQuotaAndAccount()
    }
    result.onSuccess { (quota, adminStatsAllowed, billingAndAccount) ->
        val billingRefresh = billingAndAccount.first
        val account = billingAndAccount.second
        // A stale ticket means a newer refresh has started, so this result is dropped before any
        // cache or state is touched.
        if (!accessRefreshEpoch.isCurrent(refreshTicket)) return
        settings.cacheMonthlyQuota(quota)
        TunnelState.updateQuota(quota)
        // Switching the connection mode, with reconnect, and marking account success both happen
        // only when an account was actually fetched.
        account?.let {
            settings.cacheAccount(it)
            TunnelState.updateAccount(it)
            normalizeConnectionModeForAccount(it, reconnect = true)
            accessRefreshEpoch.markAccountSuccess(refreshTicket)
        }
        adminStatsAllowed?.let { allowed ->
            settings.adminStatsAllowed = allowed
            adminStatsAllowedState.value = allowed
            // Once permission is revoked, any billing shown earlier is cleared.
            if (!allowed) adminBillingState.value = null
        }
        billingRefresh?.let { adminBilling ->
            val freshBilling = adminBilling.getOrNull()
            // A failed billing fetch leaves the previously cached billing in place.
            if (freshBilling != null) {
                settings.cacheAdminBilling(freshBilling)
                adminBillingState.value = freshBilling
            }
        }
        if (force) configMessageState.value = "Трафик обновлён с сервера"
    }.onFailure {
        if (force) {
            configMessageState.value =
                "Не удалось обновить трафик. Показываю последнее сохранённое значение."
        }
    }
}
