package com.VeldaVan.cpstunnel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.VeldaVan.cpstunnel.apps.AppExclusionStore
import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicyStore
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusionStore
import com.VeldaVan.cpstunnel.exclusions.UserIpPrefixExclusionStore
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.ui.TunnelScreen
import com.VeldaVan.cpstunnel.ui.theme.CPSTunnelTheme
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.TunnelState

/**
 * Holds Compose state mirrors of persisted settings and stores; onCreate fills them once, and
 * callbacks update both the store and the mirror.
 */
class MainActivity : ComponentActivity() {
    companion object

    private lateinit var settings: TunnelSettingsRepository
    private val distribution = DistributionCapabilities.current()
    /**
     * Built at construction from TunnelState; read again in onCreate after the cached quota and
     * account are applied, so the first frame shows them.
     */
    private val tunnelSnapshot: MutableState<TunnelState.Snapshot> = mutableStateOf(TunnelState.current())

    /**
     * These defaults only last until onCreate copies the persisted values in.
     */
    private val serviceUrlState: MutableState<String> = mutableStateOf("")
    private val functionUrlState: MutableState<String> = mutableStateOf("")
    private val tokenState: MutableState<String> = mutableStateOf("")
    private val showTrafficNotificationState: MutableState<Boolean> = mutableStateOf(false)
    private val networkAccessState: MutableState<NetworkAccessState.Snapshot> =
        mutableStateOf(NetworkAccessState.current())
    private val networkMonitorEnabledState: MutableState<Boolean> = mutableStateOf(false)
    private val connectionModeState: MutableState<ConnectionMode> = mutableStateOf(ConnectionMode.entries.first())
    private val nodePolicyState: MutableState<NodePolicy?> = mutableStateOf(null)
    private val launchableAppsState: MutableState<List<LaunchableApp>> = mutableStateOf(emptyList())
    private val appExclusionsState: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val managedExclusionsState: MutableState<ManagedExclusionPolicy> = mutableStateOf(ManagedExclusionPolicy())
    private val userDomainExclusionsState: MutableState<List<UserDomainExclusion>> = mutableStateOf(emptyList())
    private val userIpPrefixExclusionsState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val networkModeNotificationsState: MutableState<Boolean> = mutableStateOf(false)
    private val advancedModeState: MutableState<Boolean> = mutableStateOf(false)
    private val trustedWifiEnabledState: MutableState<Boolean> = mutableStateOf(false)
    private val trustedWifiSsidsState: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val currentWifiSsidState: MutableState<String> = mutableStateOf("")
    private val trustedWifiForceConfirmState: MutableState<Boolean> = mutableStateOf(false)
    private val onboardingCompletedState: MutableState<Boolean> = mutableStateOf(false)
    private val networkConfirmSecondsState: MutableState<Int> = mutableStateOf(0)
    private val adminStatsAllowedState: MutableState<Boolean> = mutableStateOf(false)
    private val adminBillingState: MutableState<AdminBillingSnapshot?> = mutableStateOf(null)
    private val clientUpdateState: MutableState<ClientUpdateStatus> = mutableStateOf(ClientUpdateStatus())
    private val showClientUpdateConnectPrompt: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Passed to the screen as accountActionBusy; false means no account action is in progress.
     */
    private val accountActionBusyState: MutableState<Boolean> = mutableStateOf(false)
    private lateinit var clientUpdateStore: ClientUpdateStore
    /**
     * Stays empty, with a version code of 0, when the package lookup fails.
     */
    private var appVersion: String = ""
    private var appVersionCode: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadStartupDiagnosticsAsync()
        // Must be assigned before any settings read below; reading the lateinit field earlier
        // throws UninitializedPropertyAccessException.
        settings = viewModel.settings
        // Runs before onboardingCompleted is read, so a fresh install starts from its onboarding
        // default and not a stale value.
        settings.initializeOnboardingForInstall(isFreshInstall())
        onboardingCompletedState.value = settings.onboardingCompleted
        clientUpdateStore = ClientUpdateStore(this)
        serviceUrlState.value = settings.serviceUrl
        tokenState.value = settings.token
        // Function URLs are cached per service URL; with nothing cached for the current one, the
        // field shows an empty string.
        functionUrlState.value = settings.cachedFunctionsFor(settings.serviceUrl) ?: ""
        showTrafficNotificationState.value = settings.showTrafficInNotification
        networkMonitorEnabledState.value = settings.networkMonitorEnabled
        connectionModeState.value = settings.connectionMode
        // Cached per service URL like the function URL; null when the current URL has no cached
        // policy.
        nodePolicyState.value = settings.cachedNodePolicy(settings.serviceUrl)
        // Apps load in the background; the list stays empty until they arrive.
        loadLaunchableAppsAsync()
        appExclusionsState.value = AppExclusionStore(this).selected()
        managedExclusionsState.value = ManagedExclusionPolicyStore(this).effective()
        userDomainExclusionsState.value = UserDomainExclusionStore(this).selected()
        userIpPrefixExclusionsState.value = UserIpPrefixExclusionStore(this).selected()
        networkModeNotificationsState.value = settings.networkModeNotifications
        advancedModeState.value = settings.advancedMode
        trustedWifiEnabledState.value = settings.trustedWifiEnabled
        trustedWifiSsidsState.value = settings.trustedWifiSsids
        refreshCurrentWifiSsid()
        networkConfirmSecondsState.value = settings.networkConfirmSeconds
        // Admin stats and billing reset on every creation; the screen also always gets isAdmin =
        // false.
        adminStatsAllowedState.value = false
        adminBillingState.value = null
        // Cached quota and account go into TunnelState before the mode check, so normalization
        // judges the cached account and not an empty one.
        settings.cachedMonthlyQuota()?.let { TunnelState.updateQuota(it) }
        settings.cachedAccount()?.let { TunnelState.updateAccount(it) }
        // Runs during startup without reconnecting the tunnel.
        normalizeConnectionModeForAccount(TunnelState.current().account, reconnect = false)

        // Re-read because the quota and account updates above changed TunnelState after the field
        // was built.
        tunnelSnapshot.value = TunnelState.current()
        // The lookup is wrapped because getPackageInfo throws when the package is not found; a
        // failure leaves the version blank and not a crash.
        val installedPackage = runCatching { packageManager.getPackageInfo(packageName, 0) }
        installedPackage.onSuccess { packageInfo ->
            appVersion = packageInfo.versionName.orEmpty()
            appVersionCode = packageInfo.longVersionCode
        }
        installedPackage.onFailure {
            appVersion = ""
            appVersionCode = 0L
        }
        setContent {
            CPSTunnelTheme {
                // Keyed on the activity, so the screen gets the same lambda on every recompose
                // instead of a new instance that forces it to redraw.
                val onCheckClientUpdate = remember(this) {
                    {
                        checkClientUpdate(force = true)
                    }
                }
                val onCompleteOnboarding = remember(this) {
                    {
                        // Persisted first so the setting survives a restart, then mirrored so the
                        // screen updates right away.
                        settings.onboardingCompleted = true
                        onboardingCompletedState.value = true
                    }
                }
                TunnelScreen(
                    serviceUrl = serviceUrlState.value,
                    functionUrl = functionUrlState.value,
                    token = tokenState.value,
                    message = configMessageState.value,
                    appVersion = appVersion,
                    tunnel = tunnelSnapshot.value,
                    showTrafficNotification = showTrafficNotificationState.value,
                    networkAccess = networkAccessState.value,
                    networkMonitorEnabled = networkMonitorEnabledState.value,
                    connectionMode = connectionModeState.value,
                    nodePolicy = nodePolicyState.value,
                    launchableApps = launchableAppsState.value,
                    selectedApps = appExclusionsState.value,
                    managedExclusions = managedExclusionsState.value,
                    userDomainExclusions = userDomainExclusionsState.value,
                    userIpPrefixExclusions = userIpPrefixExclusionsState.value,
                    networkModeNotifications = networkModeNotificationsState.value,
                    advancedMode = advancedModeState.value,
                    trustedWifiEnabled = trustedWifiEnabledState.value,
                    trustedWifiSsids = trustedWifiSsidsState.value,
                    currentWifiSsid = currentWifiSsidState.value,
                    trustedWifiSsidAccessReady = trustedWifiSsidAccessReady(),
                    trustedWifiNeedsForegroundConfirmation = trustedWifiForceConfirmState.value,
                    onboardingCompleted = onboardingCompletedState.value,
                    networkConfirmSeconds = networkConfirmSecondsState.value,
                    isAdmin = false,
                    billing = adminBillingState.value,
                    clientUpdate = clientUpdateState.value,
                    selfUpdateEnabled = distribution.selfUpdateEnabled,
                    externalPaymentsEnabled = distribution.externalPaymentsEnabled,
                    externalAccountPortalEnabled = distribution.externalAccountPortalEnabled,
                    showClientUpdateConnectPrompt = showClientUpdateConnectPrompt.value,
                    accountActionBusy = accountActionBusyState.value,
                    onCheckClientUpdate = onCheckClientUpdate,
                    onProtectTcpAppCpsUrl = remember(this) { ::protectTcpAppCpsUrl },
                    onProtectUdpAppCpsUrl = remember(this) { ::protectUdpAppCpsUrl },
                    onSelectForegroundApp = remember(this) { ::selectForegroundApp },
                    onCopyUserDomains = remember(this) { ::copyUserDomains },
                    onCopyUserPrefixes = remember(this) { ::copyUserPrefixes },
                    onSelectSideload = remember(this) { ::selectSideload },
                    onSaveServiceUrl = remember(this) { ::saveServiceUrl },
                    onSaveManualSettings = remember(this) { ::saveManualSettings },
                    onCheckServer = remember(this) { ::checkServer },
                    onSelectPlan = remember(this) { ::selectPlan },
                    onManageExternalSubscription = remember(this) { ::manageExternalSubscription },
                    onRefreshPlans = remember(this) { ::refreshPlans },
                    onOpenAccountPortal = remember(this) { ::openAccountPortal },
                    onShowTrafficNotificationChange = remember(this) { ::setShowTrafficNotification },
                    onNetworkMonitorToggle = remember(this) { ::setNetworkMonitorEnabled },
                    onSelectConnectionMode = remember(this) { ::selectConnectionMode },
                    onAppsToggle = remember(this) { ::setAppsInTunnel },
                    // Suspending: the screen awaits the result of adding the domain.
                    onAddUserDomainExclusion = { domain -> addUserDomainExclusion(domain) },
                    onSaveExclusions = remember(this) { ::saveExclusions },
                    onNetworkModeNotificationsToggle = remember(this) { ::setNetworkModeNotifications },
                    onAdvancedModeToggle = remember(this) { ::setAdvancedMode },
                    onTrustedWifiToggle = remember(this) { ::setTrustedWifiEnabled },
                    onTrustCurrentWifi = remember(this) { ::trustCurrentWifi },
                    onRemoveTrustedWifi = remember(this) { ::removeTrustedWifi },
                    onCompleteOnboarding = onCompleteOnboarding,
                    onNetworkConfirmSecondsChange = remember(this) { ::setNetworkConfirmSeconds },
                    onRefreshQuota = remember(this) {
                        {
                            refreshMonthlyQuota(force = true)
                        }
                    },
                    onRequestVpnPermission = remember(this) { ::startVpnIfReady },
                    onRequestWifiPermissions = remember(this) { ::requestWifiPermissions },
                    onResetApps = remember(this) { ::resetApps },
                    onRefreshTrustedWifi = remember(this) { ::refreshCurrentWifiSsid },
                    onRefreshAdminBilling = remember(this) {
                        {
                            refreshAdminBilling(force = true)
                        }
                    },
                    onStopVpn = remember(this) { ::stopVpn },
                    onOpenAppSettings = remember(this) { ::openAppSettings }
                )
            }
        }
        intent?.dataString?.let { data ->
            if (data.startsWith("cpstunnel://", ignoreCase = true)) {
                handleCpsLink(data)
            }
        }
    }
}
