package com.VeldaVan.cpstunnel

import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaSnapshot

/** The quota refresh's calls to the control plane; each call opens and closes its own client. */
class ControlPlaneClient {
    fun monthlyQuota(controlPlaneUrl: String, token: String, force: Boolean): Result<MonthlyQuotaSnapshot> =
        call(controlPlaneUrl, token) { it.usage(force) }

    fun adminStatsAllowed(controlPlaneUrl: String, token: String): Result<Boolean> =
        call(controlPlaneUrl, token) { it.adminStatsAllowed() }

    fun account(controlPlaneUrl: String, token: String): Result<AccountSnapshot> =
        call(controlPlaneUrl, token) { it.account() }

    private fun <T> call(controlPlaneUrl: String, token: String, block: (OkHttpFunctionsClient) -> T): Result<T> =
        runCatching { OkHttpFunctionsClient(controlPlaneUrl, token, allowSupabaseRoutes = true).use(block) }
}
