/*
 * Refreshes the monthly quota through the control API and, on a best-effort basis, the account
 * snapshot. It also reports whether the device token was rotated during the call.
 */
package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaSnapshot

private suspend fun MainActivity.fetchQuotaAndAccount(
    deviceToken: String,
    force: Boolean,
): Result<Triple<MonthlyQuotaSnapshot, Boolean, Pair<Result<AdminBillingSnapshot>?, AccountSnapshot?>>> =
    runCatching {
        var tokenRotated = false
        executeControlApi(deviceToken, { tokenRotated = it }) { client ->
            val quota = client.usage()
            // A failed account lookup does not fail the quota refresh.
            val accountSnapshot = runCatching { client.account() }.getOrNull()
            // The admin billing slot is always null here; only the quota, the rotation flag and
            // the account are filled.
            Triple(quota, tokenRotated, Pair<Result<AdminBillingSnapshot>?, AccountSnapshot?>(null, accountSnapshot))
        }
    }
