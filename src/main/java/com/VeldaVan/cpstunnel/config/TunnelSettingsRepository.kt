/*
 * Gives callers the app's persisted VPN settings and caches through a thin facade over one
 * VpnConfigStore. Each property uses Kotlin property-reference delegation, so its getter and
 * setter act directly on the store's matching property. Each method passes its arguments and
 * result through unchanged. This class holds no state apart from the store itself.
 */
package com.VeldaVan.cpstunnel.config

import android.content.Context
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.MonthlyQuotaSnapshot

class TunnelSettingsRepository(
    context: Context
) {
    /**
     * The application context is used so the store does not keep a reference to a short-lived
     * context, such as an Activity, that was passed in.
     */
    private val store = VpnConfigStore(context.applicationContext)

    /**
     * Every read and write reaches the store at the moment of the call; nothing is copied or
     * cached in this class.
     */
    var serviceUrl: String by store::serviceUrl

    var token: String by store::token

    /** Whether a stable device identity is bound — see [VpnConfigStore]. */
    var stableDeviceIdentityBound: Boolean by store::stableDeviceIdentityBound

    var adminStatsAllowed: Boolean by store::adminStatsAllowed

    var showTrafficInNotification: Boolean by store::showTrafficInNotification

    var networkMonitorEnabled: Boolean by store::networkMonitorEnabled

    var vpnDesiredEnabled: Boolean by store::vpnDesiredEnabled

    var connectionMode: ConnectionMode by store::connectionMode

    var networkModeNotifications: Boolean by store::networkModeNotifications

    var advancedMode: Boolean by store::advancedMode

    var trustedWifiEnabled: Boolean by store::trustedWifiEnabled

    var trustedWifiSsids: Set<String> by store::trustedWifiSsids

    var onboardingCompleted: Boolean by store::onboardingCompleted

    fun initializeOnboardingForInstall(isFreshInstall: Boolean) = store.initializeOnboardingForInstall(isFreshInstall)

    var networkConfirmSeconds: Int by store::networkConfirmSeconds

    var pendingPaymentId: String by store::pendingPaymentId

    var pendingPaymentProvider: String by store::pendingPaymentProvider

    fun cachedAdminBilling(): AdminBillingSnapshot? = store.cachedAdminBilling()
    fun cacheAdminBilling(snapshot: AdminBillingSnapshot) = store.cacheAdminBilling(snapshot)
    fun cachedMonthlyQuota(): MonthlyQuotaSnapshot? = store.cachedMonthlyQuota()
    fun cacheMonthlyQuota(snapshot: MonthlyQuotaSnapshot) = store.cacheMonthlyQuota(snapshot)
    fun cachedAccount(): AccountSnapshot? = store.cachedAccount()
    fun cacheAccount(snapshot: AccountSnapshot) = store.cacheAccount(snapshot)
    fun clearTokenScopedSnapshots() = store.clearTokenScopedSnapshots()
    fun clearPendingPayment() = store.clearPendingPayment()

    /**
     * The function, Hysteria and node-policy caches all take a service URL both when storing and
     * when looking up. How that URL is matched is decided inside VpnConfigStore.
     */
    fun cacheFunctions(serviceUrl: String, functionUrl: String) = store.cacheFunctions(serviceUrl, functionUrl)
    fun cachedFunctionsFor(serviceUrl: String): String? = store.cachedFunctionsFor(serviceUrl)
    fun cacheHysteria(serviceUrl: String, endpoint: HysteriaEndpoint) = store.cacheHysteria(serviceUrl, endpoint)
    fun cachedHysteriaFor(serviceUrl: String): HysteriaEndpoint? = store.cachedHysteriaFor(serviceUrl)

    fun cacheNodePolicy(serviceUrl: String, policy: NodePolicy) = store.cacheNodePolicy(serviceUrl, policy)
    fun cachedNodePolicy(serviceUrl: String): NodePolicy? = store.cachedNodePolicy(serviceUrl)
}
