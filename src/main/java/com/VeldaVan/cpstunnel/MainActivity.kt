/*
 * Hosts the tunnel screen and connects each of its callbacks to methods that persist settings,
 * mirror them into Compose state and send action intents to the VPN service. Two shared global
 * snapshots, TunnelState and NetworkAccessState, drive the screen; their listeners are attached in
 * onStart and removed in onStop. On start the activity either registers the device, re-confirms
 * its identity or runs the regular foreground refreshes, and an AccessRefreshEpoch ticket travels
 * with node-policy and quota requests. A user connect passes through an optional update prompt, a
 * one-time disclosure dialog and the system VPN consent before the foreground service starts.
 * Network work runs in lifecycleScope jobs on the IO dispatcher, with one job field per kind that
 * is used to skip or cancel overlapping runs.
 */
package com.VeldaVan.cpstunnel

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.apps.AppExclusionStore
import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.billing.AccountCarrierSnapshot
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.billing.PaymentCreateResult
import com.VeldaVan.cpstunnel.billing.PaymentUiLogic
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.ClientDefaults
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.DistributionPolicy
import com.VeldaVan.cpstunnel.config.NetworkConfirmSetting
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.device.DeviceLinkApproval
import com.VeldaVan.cpstunnel.device.DeviceLinkApprovalParser
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult
import com.VeldaVan.cpstunnel.device.PairingConfigParser
import com.VeldaVan.cpstunnel.diagnostics.ClientDiagnosticReporter
import com.VeldaVan.cpstunnel.diagnostics.ProcessExitDiagnostics
import com.VeldaVan.cpstunnel.exclusions.DomainExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicyStore
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusionStore
import com.VeldaVan.cpstunnel.exclusions.UserIpPrefixExclusionStore
import com.VeldaVan.cpstunnel.network.ControlApiRoutePolicy
import com.VeldaVan.cpstunnel.network.MobileAccessMode
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.network.NodeLatencyProber
import com.VeldaVan.cpstunnel.network.TrustedWifiPolicy
import com.VeldaVan.cpstunnel.network.TrustedWifiSsidReader
import com.VeldaVan.cpstunnel.provisioning.AccessInputParser
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.provisioning.BootstrapConfig
import com.VeldaVan.cpstunnel.provisioning.BootstrapConfigParser
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyHttpException
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNetworkException
import com.VeldaVan.cpstunnel.provisioning.ServerSelectionUnavailableException
import com.VeldaVan.cpstunnel.provisioning.UnknownAdminServerException
import com.VeldaVan.cpstunnel.provisioning.NodePolicyClient
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.ui.TunnelScreen
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.ui.TunnelViewModel
import com.VeldaVan.cpstunnel.ui.theme.CPSTunnelTheme
import com.VeldaVan.cpstunnel.updates.ClientUpdateException
import com.VeldaVan.cpstunnel.updates.ClientUpdateInstaller
import com.VeldaVan.cpstunnel.updates.ClientUpdateProgress
import com.VeldaVan.cpstunnel.updates.ClientUpdatePromptPolicy
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.updates.ClientUpdateStage
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.AdminBillingRefreshPolicy
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.VeldaVan.cpstunnel.vpn.TunnelTraffic
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Sends the chosen mode or node to the server and caches the policy it answers with. A
     * connecting or connected tunnel is told to switch to it.
     */
    private fun updateNodePreference(
        serviceUrl: String,
        token: String,
        mode: String?,
        nodeId: String?,
    ): NodePolicy {
        val client = NodePolicyClient()
        // The call is blocking and any failure is thrown to the caller. Only the access token is
        // sent, with no session token, so setNodePreference runs this inside
        // withContext(Dispatchers.IO) and handles the exceptions there.
        val policy = client.fetch(
            serviceUrl = serviceUrl,
            sessionToken = null,
            accessToken = token,
            mode = mode,
            nodeId = nodeId,
        )
        // The policy is cached before the service is poked, so the cache already holds the new
        // policy when the refresh action reaches a running tunnel.
        settings.cacheNodePolicy(serviceUrl, policy)
        // A stopped or stopping tunnel gets no intent; only the cached policy changes.
        if (TunnelState.current().status in setOf(TunnelState.Status.CONNECTING, TunnelState.Status.CONNECTED)) {
            startService(
                Intent(this@MainActivity, CpsVpnService::class.java)
                    .setAction(CpsVpnService.ACTION_REFRESH_NODE_POLICY),
            )
        }
        return policy
    }

    private fun createPayment(
        token: String,
        amountKopecks: Long,
        provider: String,
        requestId: String,
    ): Result<PaymentCreateResult> =
                runCatching {
                    // Every exception, including the validation check inside executeControlApi,
                    // becomes a failed Result. The requestId is captured by the block, so if the
                    // direct route fails and the relay is tried, both attempts carry the same
                    // idempotency key.
                    executeControlApi(token) { client ->
                        client.createTopUp(amountKopecks, provider, requestId)
                    }
                }

    /**
     * The view model supplies the settings repository, the message state and the provisioning
     * state. Because it comes from viewModels(), these survive activity recreation while the
     * fields below do not.
     */
    private val viewModel: TunnelViewModel by viewModels()

    /**
     * Assigned from the view model in onCreate before anything reads it. The activity-result
     * callbacks and the listeners use it, and touching it before onCreate throws.
     */
    internal lateinit var settings: TunnelSettingsRepository
    internal var appVersion: String = ""
    /**
     * Stays 0 when package info can't be read. It is compared with release and pending version
     * codes in the update prompt and completion report.
     */
    internal var appVersionCode: Long = 0L
    /**
     * The channel's flags gate self-update, external payments and the account portal; every method
     * that uses those features returns early when its flag is off.
     */
    private val distribution = DistributionPolicy.forChannel("site")
    /**
     * Each mutableStateOf field below is read inside setContent, so assigning it recomposes the
     * screen. Most of them mirror a persisted setting and are written together with it;
     * syncSettingsState reloads those from settings.
     */
    private val tunnelSnapshot = mutableStateOf(TunnelState.current())
    private val serviceUrlState = mutableStateOf(ClientDefaults.DEFAULT_SERVICE_URL)
    private val functionUrlState = mutableStateOf("")
    private val tokenState = mutableStateOf("")
    private val showTrafficNotificationState = mutableStateOf(true)
    private val networkAccessState = mutableStateOf(NetworkAccessState.current())
    private val networkMonitorEnabledState = mutableStateOf(false)
    private val connectionModeState = mutableStateOf(ConnectionMode.AUTO)
    internal val nodePolicyState = mutableStateOf<NodePolicy?>(null)
    private val launchableAppsState = mutableStateOf<List<LaunchableApp>>(emptyList())
    private val appExclusionsState = mutableStateOf<Set<String>>(emptySet())
    private val managedExclusionsState = mutableStateOf(ManagedExclusionPolicy.BOOTSTRAP)
    private val userDomainExclusionsState = mutableStateOf<List<UserDomainExclusion>>(emptyList())
    private val userIpPrefixExclusionsState = mutableStateOf<List<String>>(emptyList())
    private val networkModeNotificationsState = mutableStateOf(true)
    private val advancedModeState = mutableStateOf(false)
    private val trustedWifiEnabledState = mutableStateOf(false)
    private val trustedWifiSsidsState = mutableStateOf<Set<String>>(emptySet())
    private val currentWifiSsidState = mutableStateOf<String?>(null)
    /**
     * Remembers why the location permission dialog was opened, so the result callback knows
     * whether to enable the feature, add the current network or only refresh the SSID. The
     * callback resets it to NONE before acting.
     */
    private var pendingTrustedWifiPermissionAction: TrustedWifiPermissionAction = TrustedWifiPermissionAction.NONE
    /**
     * True during the short window after the first connect tap on a trusted Wi-Fi; a second tap
     * inside the window forces the tunnel on.
     */
    private val trustedWifiForceConfirmState = mutableStateOf(false)
    private val networkConfirmSecondsState = mutableStateOf(30)
    internal val adminStatsAllowedState = mutableStateOf(false)
    internal val adminBillingState = mutableStateOf<AdminBillingSnapshot?>(null)
    internal val clientUpdateState = mutableStateOf(ClientUpdateStatus())
    private val showClientUpdateConnectPrompt = mutableStateOf(false)
    /**
     * The verified release and its downloaded APK, waiting for the system installer. It is kept
     * across the unknown-sources settings round trip and cleared only after the installer activity
     * actually starts.
     */
    private var pendingUpdateInstall: Pair<ClientUpdateRelease, File>? = null
    /**
     * One busy flag shared by device-link approval, pairing by password or code, the portal login
     * code and register-then-open-portal, so only one of these runs at a time. Each of them clears
     * it in a finally block.
     */
    private val accountActionBusyState = mutableStateOf(false)
    /**
     * Marked changed whenever the credentials change. Refreshes take a ticket when they are
     * requested and hand it to their task.
     */
    internal val accessRefreshEpoch = AccessRefreshEpoch()
    /**
     * Zero means no attempt has been made yet, which lets the first retry in
     * refreshPendingAccessMetadata pass its throttle. saveBootstrap resets it to zero on a
     * credential change.
     */
    private var lastAccessMetadataAttemptAt: Long = 0L
    private var lastQuotaRefreshAt: Long = 0L
    /**
     * Created lazily on first use so it binds to the application context rather than the activity.
     */
    internal val nodeLatencyProber by lazy {
        NodeLatencyProber(applicationContext)
    }
    /**
     * Its callback pushes SSID changes into currentWifiSsidState. onStart starts the reader and
     * onStop stops it.
     */
    private val trustedWifiSsidReader by lazy {
        TrustedWifiSsidReader(applicationContext) { ssid ->
            currentWifiSsidState.value = ssid
        }
    }
    private var quotaRefreshJob: Job? = null

    /**
     * Set only while the system VPN consent screen is open; stopTunnel clears it so a late consent
     * result is ignored.
     */
    private var pendingStart = false
    private var pendingForceTrustedWifiStart = false
    /**
     * Set by stopTunnel(reconnect = true) and consumed by the state listener when the tunnel
     * reports DISCONNECTED, which then calls connectTunnel again.
     */
    private var pendingReconnect = false
    /**
     * True while the screen shows an optimistic CONNECTING state that no real connect has taken
     * over yet; clearPendingConnectUiFeedback uses it to roll the state back.
     */
    private var pendingConnectUiFeedback = false
    private var provisioningJob: Job? = null
    /**
     * Once-per-instance guards. Failure paths reset them so a later onStart or a reset from
     * saveRegisteredDeviceAccess can try again.
     */
    private var startupProvisioningAttempted = false
    private var startupRegistrationAttempted = false
    private var startupRegistrationJob: Job? = null
    private var nodePolicyJob: Job? = null
    private var visibleAccountRefreshJob: Job? = null
    private var accountRefreshTickerJob: Job? = null
    private var cabinetLoginCodeJob: Job? = null
    private var deviceLinkApprovalJob: Job? = null
    private var paymentCreateJob: Job? = null
    private var clientUpdateJob: Job? = null
    private var clientInstallJob: Job? = null
    private var clientUpdateTickerJob: Job? = null
    private var trustedWifiForceConfirmJob: Job? = null
    /**
     * Results that arrive after pendingStart was cleared are dropped, so a stop issued while the
     * consent screen was open wins. Both flags are copied and cleared before acting, so one
     * consent result starts the service at most once.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (!pendingStart) return@registerForActivityResult
        pendingStart = false
        val forceTrustedWifi = pendingForceTrustedWifiStart
        pendingForceTrustedWifiStart = false
        if (result.resultCode == RESULT_OK) {
            startVpnService(forceTrustedWifi)
        } else {
            // A refusal also clears the desired-on flag, so nothing tries to restart the tunnel
            // until the user connects again.
            settings.vpnDesiredEnabled = false
            TunnelState.update(TunnelState.Status.ERROR, "Android не выдал разрешение VPN")
        }
    }

    /**
     * A refusal switches network-mode notifications off in both settings and state; a grant
     * changes nothing, because the setting was already on when the request was made.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            settings.networkModeNotifications = false
            networkModeNotificationsState.value = false
            configMessageState.value = "Уведомления отключены Android. Автоматический контроль подключения продолжит работать без уведомлений."
        }
    }

    private val trustedWifiPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val action = pendingTrustedWifiPermissionAction
            pendingTrustedWifiPermissionAction = TrustedWifiPermissionAction.NONE
            // Only fine location counts. If the user grants approximate location only, the map
            // holds coarse alone and the feature stays off. The second check covers a permission
            // that was already held.
            val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || hasTrustedWifiPermission()
            if (!granted) {
                configMessageState.value =
                    "Для определения имени Wi-Fi Android требует точный доступ к местоположению. Доверенные Wi-Fi не включены."
                return@registerForActivityResult
            }
            // The SSID is read again now that it may be readable, before the deferred action uses
            // it.
            refreshCurrentWifiSsid()
            when (action) {
                TrustedWifiPermissionAction.ENABLE -> applyTrustedWifiEnabled(true)
                TrustedWifiPermissionAction.ADD_CURRENT -> addCurrentTrustedWifiInternal()
                TrustedWifiPermissionAction.NONE -> Unit
            }
        }

    private val unknownSourcesPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val pending = pendingUpdateInstall
            val inspector = ClientUpdateInstaller(this@MainActivity)
            if (pending != null && inspector.canRequestPackageInstalls()) {
                launchPendingUpdateInstaller()
            } else if (pending != null) {
                clientUpdateState.value = clientUpdateState.value.copy(
                    message = "Разрешение на установку обновления не выдано. Можно повторить установку позже."
                )
            }
        }

    private val qrScanner = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        handleCpsLink(raw)
    }

    private val qrImagePicker =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri == null) return@registerForActivityResult
            lifecycleScope.launch {
                // The suspending scan runs in lifecycleScope, so it stops if the activity is
                // destroyed.
                scanPickedQrImage(uri)
            }
        }

    private val stateListener: (TunnelState.Snapshot) -> Unit = { snapshot ->
        runOnUiThread {
            tunnelSnapshot.value = snapshot
            // This completes a reconnect: stopTunnel(reconnect = true) sets the flag, the service
            // reports DISCONNECTED, and the connect starts again with the reconnect message.
            if (snapshot.status == TunnelState.Status.DISCONNECTED && pendingReconnect) {
                pendingReconnect = false
                connectTunnel(explicitReconnect = true)
            }
            if (snapshot.status == TunnelState.Status.CONNECTED) {
                refreshPendingAccessMetadata()
                // In whitelist-only mobile mode the account snapshot is refreshed through the
                // tunnel as soon as it connects.
                if (NetworkAccessState.current().stableMode == MobileAccessMode.WHITELIST_ONLY) {
                    refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)
                }
            }
        }
    }

    private val networkStateListener: (NetworkAccessState.Snapshot) -> Unit = { snapshot ->
        runOnUiThread {
            networkAccessState.value = snapshot
            // Every network snapshot also reloads the persisted settings into state.
            syncSettingsState()
            // With open internet, pending node-policy and account retries can go out, and the
            // whitelist branch below is skipped.
            if (snapshot.stableMode == MobileAccessMode.OPEN_INTERNET) {
                refreshPendingAccessMetadata()
                return@runOnUiThread
            }
            if (snapshot.stableMode == MobileAccessMode.WHITELIST_ONLY) {
                // Account refreshes in whitelist-only mode run only while the tunnel is CONNECTED.
                if (TunnelState.current().status == TunnelState.Status.CONNECTED) {
                    refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)
                }
            }
        }
    }

    private enum class TrustedWifiPermissionAction {
        NONE,
        ENABLE,
        ADD_CURRENT,
    }

    /**
     * Delegates to the view model, so the message shown on screen survives recreation.
     */
    internal val configMessageState
        get() = viewModel.configMessage

    internal val provisioning
        get() = viewModel.provisioning
    private val onboardingCompletedState: MutableState<Boolean> = mutableStateOf(false)
    private lateinit var clientUpdateStore: ClientUpdateStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The crash handler goes in first, so failures later in onCreate are captured too.
        captureCrashes()
        loadStartupDiagnosticsAsync()
        settings = viewModel.settings
        // Must run before onboardingCompleted is read on the next line, because the install check
        // can set its starting value.
        settings.initializeOnboardingForInstall(isFreshInstall())
        onboardingCompletedState.value = settings.onboardingCompleted
        clientUpdateStore = ClientUpdateStore(this)
        serviceUrlState.value = settings.serviceUrl
        tokenState.value = settings.token
        // An empty string means no relay URL is cached for the current service URL.
        functionUrlState.value = settings.cachedFunctionsFor(settings.serviceUrl) ?: ""
        showTrafficNotificationState.value = settings.showTrafficInNotification
        networkMonitorEnabledState.value = settings.networkMonitorEnabled
        connectionModeState.value = settings.connectionMode
        // The node policy cache is keyed by service URL, so a changed URL starts with no policy.
        nodePolicyState.value = settings.cachedNodePolicy(settings.serviceUrl)
        loadLaunchableAppsAsync()
        // The exclusion stores are read synchronously here; only the list of launchable apps is
        // loaded off the main thread.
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
        // Admin stats and billing start from what the last refresh saved.
        adminStatsAllowedState.value = settings.adminStatsAllowed
        adminBillingState.value = settings.cachedAdminBilling()
        // The cached quota and account are pushed into TunnelState before the mode is normalized,
        // so normalization sees the cached account and not an empty one.
        settings.cachedMonthlyQuota()?.let { TunnelState.updateQuota(it) }
        settings.cachedAccount()?.let { TunnelState.updateAccount(it) }
        normalizeConnectionModeForAccount(TunnelState.current().account, reconnect = false)

        tunnelSnapshot.value = TunnelState.current()
        // If package info fails, both version fields fall back to empty and 0 in the onFailure
        // branch below.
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
                // Each callback is wrapped in remember keyed on the activity, so recompositions
                // reuse the same instance instead of allocating a new lambda or action object
                // every frame.
                val onCheckClientUpdate = remember(this) {
                    {
                        checkClientUpdate(force = true)
                    }
                }
                val onCompleteOnboarding = remember(this) {
                    {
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
                    isAdmin = adminStatsAllowedState.value,
                    billing = adminBillingState.value,
                    clientUpdate = clientUpdateState.value,
                    selfUpdateEnabled = distribution.selfUpdateEnabled,
                    externalPaymentsEnabled = distribution.externalPaymentsEnabled,
                    externalAccountPortalEnabled = distribution.externalAccountPortalEnabled,
                    showClientUpdateConnectPrompt = showClientUpdateConnectPrompt.value,
                    accountActionBusy = accountActionBusyState.value,
                    onCheckClientUpdate = onCheckClientUpdate,
                    onCopyUserDomains = remember(this) { ::copyUserDomains },
                    onCopyUserPrefixes = remember(this) { ::copyUserPrefixes },
                    onSaveServiceUrl = remember(this) { ::saveServiceUrl },
                    onSaveManualSettings = remember(this) { ApplyAccessAction(this) },
                    onCheckServer = remember(this) { RefreshProvisioningAction(this) },
                    onSelectPlan = remember(this) { ::selectPlan },
                    onManageExternalSubscription = remember(this) { ::manageExternalSubscription },
                    onRefreshPlans = remember(this) { ::refreshPlans },
                    onOpenAccountPortal = remember(this) { OpenCabinet(this) },
                    onShowTrafficNotificationChange = remember(this) { SetShowTrafficAction(this) },
                    onNetworkMonitorToggle = remember(this) { SetNetworkMonitorAction(this) },
                    onSelectConnectionMode = remember(this) { SetConnectionModeAction(this) },
                    onAppsToggle = remember(this) { ::setAppsInTunnel },
                    // Suspending: the screen awaits the result of adding the domain.
                    onAddUserDomainExclusion = { domain -> addUserDomainExclusion(domain) },
                    onSaveExclusions = remember(this) { SaveExclusionsAction(this) },
                    onNetworkModeNotificationsToggle = remember(this) { SetNetworkModeNotifications(this) },
                    onAdvancedModeToggle = remember(this) { SetAdvancedMode(this) },
                    onTrustedWifiToggle = remember(this) { SetTrustedWifiEnabled(this) },
                    onTrustCurrentWifi = remember(this) { AddCurrentTrustedWifi(this) },
                    onRemoveTrustedWifi = remember(this) { RemoveTrustedWifi(this) },
                    onCompleteOnboarding = onCompleteOnboarding,
                    onNetworkConfirmSecondsChange = remember(this) { SetNetworkConfirmSeconds(this) },
                    onRefreshQuota = remember(this) {
                        {
                            refreshMonthlyQuota(force = true)
                        }
                    },
                    onRequestVpnPermission = remember(this) { ToggleTunnelAction(this) },
                    onRequestWifiPermissions = remember(this) { ::requestWifiPermissions },
                    onResetApps = remember(this) { ::resetApps },
                    onRefreshTrustedWifi = remember(this) { ::refreshCurrentWifiSsid },
                    onRefreshAdminBilling = remember(this) {
                        {
                            refreshAdminBilling(force = true)
                        }
                    },
                    onStopVpn = remember(this) { ToggleTunnelAction(this) },
                    onOpenAppSettings = remember(this) { ::openAppSettings },
                    onReconnect = remember(this) { ReconnectTunnelAction(this) },
                    onScanQr = remember(this) { ScanQr(this) },
                    onPickQrFromGallery = remember(this) { PickQrFromGallery(this) },
                    onPairOrApproveByCode = remember(this) { PairOrApproveByCode(this) },
                    onPairWithPassword = remember(this) { PairDeviceWithPassword(this) },
                    onChangeAccount = remember(this) { ChangeAccountAction(this) },
                    onCreateCabinetLoginCode = remember(this) { CreateCabinetLoginCode(this) },
                    onOpenAccountDeletion = remember(this) { OpenAccountDeletion(this) },
                    onOpenTopUp = remember(this) { OpenTopUp(this) },
                    onSelectNode = remember(this) { SetNodePreferenceAction(this) },
                    onProbeNodeLatency = { node -> withContext(Dispatchers.IO) { probeNodeLatency(node) } ?: -1L },
                    onInstallClientUpdate = remember(this) { InstallClientUpdateAction(this) },
                    onInstallUpdateFromConnectPrompt = remember(this) { InstallClientUpdateFromConnectPrompt(this) },
                    onRemindUpdateAtNextConnect = remember(this) { RemindUpdateAtNextConnect(this) },
                    onRemindUpdateInHour = remember(this) { RemindUpdateInHour(this) },
                    onClearLogs = remember(this) { ClearLogs(this) },
                    onCopyDiagnostics = remember(this) { CopyDiagnostics(this) },
                )
            }
        }
        // Only cpstunnel links are handled, with the scheme matched case-insensitively; any other
        // launch data is ignored.
        intent?.dataString?.let { data ->
            if (data.startsWith("cpstunnel://", ignoreCase = true)) {
                handleCpsLink(data)
            }
        }
    }

    // A fresh install has never been updated since it was first installed.
    private fun isFreshInstall(): Boolean =
        runCatching {
            // If package info can't be read, the install is treated as not fresh.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.firstInstallTime == packageInfo.lastUpdateTime
        }.getOrDefault(false)

    // An uncaught exception is queued as a crash report for the next start; the handler that was
    // there before still ends the process.
    private fun captureCrashes() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Recreated activities call this again, so a handler that is already ours is not wrapped a
        // second time.
        if (previous is CrashCapture) return
        Thread.setDefaultUncaughtExceptionHandler(CrashCapture(applicationContext, previous))
    }

    /**
     * Holds the application context, not the activity, so the process-wide handler never keeps a
     * destroyed activity alive.
     */
    private class CrashCapture(
        private val context: Context,
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // runCatching keeps a failure while saving the report from stopping the previous
            // handler.
            runCatching { ClientDiagnosticReporter.captureCrash(context, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun loadStartupDiagnosticsAsync() {
        // Runs on the IO dispatcher. A recorded previous process exit is reported; when there is
        // none, any queued reports are flushed.
        lifecycleScope.launch(Dispatchers.IO) {
            val reporter = ClientDiagnosticReporter(this@MainActivity)
            val store = VpnConfigStore(this@MainActivity)
            val previousExit = ProcessExitDiagnostics.recordPreviousExit(this@MainActivity)
            if (previousExit != null) {
                reporter.reportPreviousExit(store, previousExit)
            } else {
                reporter.flush(store)
            }
        }
    }

    private fun loadLaunchableAppsAsync() {
        // The list is built on the IO dispatcher, then assigned back on lifecycleScope's main
        // dispatcher, where Compose state is written.
        lifecycleScope.launch {
            val apps = withContext(Dispatchers.IO) {
                loadLaunchableApps()
            }
            launchableAppsState.value = apps
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity's intent see this link rather than the one
        // that launched the activity.
        setIntent(intent)
        intent.dataString
            ?.takeIf { it.startsWith("cpstunnel://", ignoreCase = true) }
            ?.let(::handleCpsLink)
    }

    override fun onStart() {
        super.onStart()
        // The SSID reader is started before syncSettingsState, which reads the current SSID
        // through it.
        trustedWifiSsidReader.start()
        syncSettingsState()
        refreshCurrentWifiSsid()
        // The service is asked to re-check trusted Wi-Fi only when the feature is on and the VPN
        // is meant to run.
        if (settings.trustedWifiEnabled && settings.vpnDesiredEnabled) {
            notifyTrustedWifiSettingsChanged()
        }
        // A network mode left over from the last tunnel session is cleared when no tunnel is
        // active, so the screen doesn't show a stale mode.
        if (TunnelState.current().status !in setOf(TunnelState.Status.CONNECTING, TunnelState.Status.CONNECTED)) {
            NetworkAccessState.markInactive()
            networkAccessState.value = NetworkAccessState.current()
        }
        // Listeners are attached after the snapshot reset, so the first callback already sees
        // current state.
        TunnelState.addListener(stateListener)
        NetworkAccessState.addListener(networkStateListener)
        // Exactly one startup path runs: register a new device, re-confirm an existing one (after
        // which the same list runs through resumeAuthenticatedStartupAfterIdentityBackfill), or
        // run the regular foreground refreshes directly. Keep this branch and that method in step.
        if (settings.token.isBlank()) {
            autoRegisterDeviceIfNeeded()
        } else if (!settings.stableDeviceIdentityBound) {
            refreshStableDeviceIdentityIfNeeded()
        } else {
            refreshProvisioningIfDirectMissing()
            reportCompletedClientUpdateIfNeeded()
            checkClientUpdate(false)
            startClientUpdateTicker()
            refreshForegroundDataNow()
            startAccountRefreshTicker()
            // A payment opened in the browser is polled when the user comes back.
            if (settings.pendingPaymentId.isNotBlank() && settings.pendingPaymentProvider.isNotBlank()) refreshPendingPayment()
        }
    }

    override fun onStop() {
        // Only the periodic work is stopped here. Registration, payment and install jobs keep
        // running until onDestroy, and onStart restarts the tickers.
        trustedWifiSsidReader.stop()
        accountRefreshTickerJob?.cancel(); accountRefreshTickerJob = null
        visibleAccountRefreshJob?.cancel(); visibleAccountRefreshJob = null
        clientUpdateTickerJob?.cancel(); clientUpdateTickerJob = null
        // With the listeners removed, state changes while the activity is stopped don't reach it;
        // onStart reloads the current snapshots.
        TunnelState.removeListener(stateListener)
        NetworkAccessState.removeListener(networkStateListener)
        super.onStop()
    }

    override fun onDestroy() {
        // Jobs launched in lifecycleScope are also cancelled when the lifecycle is destroyed.
        startupRegistrationJob?.cancel(); cabinetLoginCodeJob?.cancel(); deviceLinkApprovalJob?.cancel(); paymentCreateJob?.cancel()
        provisioningJob?.cancel(); quotaRefreshJob?.cancel(); accountRefreshTickerJob?.cancel(); visibleAccountRefreshJob?.cancel()
        clientUpdateJob?.cancel(); clientUpdateTickerJob?.cancel(); clientInstallJob?.cancel()
        super.onDestroy()
    }

    internal fun scanQr() {
        // Access settings can be changed only in states that canEditAccess allows, so a new QR
        // can't replace credentials under a running tunnel.
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем можно изменить настройки доступа."
            return
        }
        // Only QR codes are decoded, without a beep, and orientation is not locked, so the camera
        // follows the device rotation.
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Наведите камеру на QR из личного кабинета TunFox")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        qrScanner.launch(options)
    }

    internal fun pickQrFromGallery() {
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем можно изменить настройки доступа."
            return
        }
        qrImagePicker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    internal fun handleCpsLink(raw: String) {
        // Prefixes are checked on the trimmed text and ignore case. Text that is neither a
        // device-link nor a pair link, including a plain QR payload, goes to the bootstrap parser,
        // which reports it if it is unreadable.
        when {
            raw.trim().startsWith("cpstunnel://device-link", ignoreCase = true) -> confirmDeviceLink(raw)
            raw.trim().startsWith("cpstunnel://pair", ignoreCase = true) -> pairDevice(raw)
            else -> importBootstrap(raw)
        }
    }

    private fun confirmDeviceLink(raw: String) {
        // Parser errors are shown to the user through their message.
        runCatching { DeviceLinkApprovalParser.parse(raw) }
            .onSuccess { link ->
                if (!link.serviceUrl.equals(settings.serviceUrl.trim().trimEnd('/'), ignoreCase = true)) {
                    configMessageState.value = "Этот QR-код выпущен другим сервером TunFox."
                    return
                }
                AlertDialog.Builder(this)
                    .setTitle("Добавить этот компьютер?")
                    .setMessage(
                        "Код ${link.code}\n\nПосле подтверждения компьютер появится в вашем личном кабинете и получит отдельный доступ. Пароль и VPN-ключ телефона на ПК не передаются."
                    )
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Добавить") { _, _ -> approveDeviceLink(link) }
                    .show()
            }
            .onFailure {
                configMessageState.value = it.message ?: "Не удалось прочитать QR привязки компьютера"
            }
    }

    // Codes starting with "CPS-" approve a computer link; anything else is a pairing code.
    fun pairOrApproveByCode(rawCode: String) {
        val value = rawCode.trim()
        if (value.startsWith("CPS-", ignoreCase = true)) {
            runCatching { DeviceLinkApprovalParser.normalizeCode(value) }
                .onSuccess { normalized ->
                    val service = settings.serviceUrl.trim().trimEnd('/').ifBlank {
                        DEFAULT_SERVICE_URL
                    }
                    approveDeviceLink(
                        DeviceLinkApproval(
                            code = normalized,
                            serviceUrl = service
                        )
                    )
                }
                .onFailure { error ->
                    configMessageState.value =
                        error.message ?: "Не удалось прочитать код с сайта"
                }
            return
        }
        // Any code without that prefix is treated as a pairing code.
        pairDeviceByCode(value)
    }

    private fun pairDeviceByCode(code: String) {
        runCatching {
            PairingConfigParser.fromCode(
                rawCode = code,
                rawServiceUrl = settings.serviceUrl
            )
        }.onSuccess { config ->
            pairDevice("cpstunnel://pair?code=${Uri.encode(config.code)}&service=${Uri.encode(config.serviceUrl)}")
        }.onFailure { error ->
            configMessageState.value = error.message ?: "Не удалось прочитать код с сайта"
        }
    }

    private fun approveDeviceLink(link: DeviceLinkApproval) {
        val token = settings.token.trim()
        // Approving needs valid stored access on this phone; without it the user is asked to sign
        // in first.
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) {
            configMessageState.value = "Сначала войдите в TunFox на телефоне."
            return
        }
        // A second tap while any account action is running is ignored without a message.
        if (accountActionBusyState.value || deviceLinkApprovalJob?.isActive == true) return
        accountActionBusyState.value = true
        configMessageState.value = "Подтверждаю компьютер…"
        deviceLinkApprovalJob = lifecycleScope.launch {
            try {
                // approveDeviceLinkResult runs on the IO dispatcher; the message updates below run after
                // withContext returns to the launching context.
                withContext(Dispatchers.IO) { approveDeviceLinkResult(token, link) }
                    .onSuccess {
                        configMessageState.value =
                            "Компьютер подтверждён. На ПК привязка завершится автоматически."
                    }
                    .onFailure { error ->
                        configMessageState.value =
                            error.message?.trim()?.ifBlank { null }
                                ?: "Не удалось подтвердить компьютер. Обновите код на ПК и попробуйте снова."
                    }
            } finally {
                accountActionBusyState.value = false
            }
        }
    }

    fun pairDeviceWithPassword(email: String, password: String) {
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем войдите в аккаунт для привязки устройства."
            return
        }
        if (email.isBlank() || password.isBlank()) {
            configMessageState.value = "Введите email и пароль аккаунта."
            return
        }
        val api = settings.serviceUrl.trim().trimEnd('/').ifBlank { DEFAULT_SERVICE_URL }
        // Skipped without a message while a registration or another account action is running.
        if (startupRegistrationJob?.isActive == true || accountActionBusyState.value) return
        // Setting the attempted flag before launching keeps autoRegisterDeviceIfNeeded from
        // starting a second registration while this one runs; a failure resets it.
        startupRegistrationAttempted = true
        accountActionBusyState.value = true
        configMessageState.value = "Проверяю аккаунт и привязываю устройство…"
        startupRegistrationJob = lifecycleScope.launch {
            try {
                val registered = withContext(Dispatchers.IO) {
                    pairDeviceWithPasswordResult(
                        service = api,
                        email = email,
                        password = password,
                        relay = settings.cachedFunctionsFor(api).orEmpty(),
                    )
                }
                registered.onSuccess { result ->
                    saveRegisteredDeviceAccess(result, "Устройство привязано к аккаунту. Доступ готов к работе.", false)
                }.onFailure { error ->
                    startupRegistrationAttempted = false
                    configMessageState.value = error.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: "Не удалось войти или привязать устройство. Проверьте email и пароль."
                }
            } finally {
                accountActionBusyState.value = false
            }
        }
    }

    private fun pairDevice(raw: String) {
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем добавьте устройство."
            return
        }
        // A parse failure is shown and ends the method; after that check getOrThrow can't throw.
        val parsed = runCatching { PairingConfigParser.parse(raw) }
        parsed.exceptionOrNull()?.let { error ->
            configMessageState.value = error.message ?: "Не удалось прочитать код добавления"
            return
        }
        val pairing = parsed.getOrThrow()
        // Same guard as password pairing: one registration or account action at a time.
        if (startupRegistrationJob?.isActive == true || accountActionBusyState.value) return
        startupRegistrationAttempted = true
        accountActionBusyState.value = true
        configMessageState.value = "Добавляю это устройство в ваш аккаунт…"
        startupRegistrationJob = lifecycleScope.launch {
            try {
                val registered = withContext(Dispatchers.IO) {
                    pairDeviceResult(pairing)
                }
                registered.onSuccess { result ->
                    saveRegisteredDeviceAccess(result, "Устройство добавлено. Доступ готов к работе.", false)
                }.onFailure { error ->
                    configMessageState.value = error.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: "Не удалось добавить устройство. Проверьте код и попробуйте ещё раз."
                    startupRegistrationAttempted = false
                }
            } finally {
                accountActionBusyState.value = false
            }
        }
    }

    private fun saveRegisteredDeviceAccess(
        registered: DeviceRegistrationResult,
        successMessage: String,
        seedFreeAccount: Boolean
    ) {
        // A blank URL from the server falls back to the default, then it is trimmed and its
        // trailing slash removed before it is stored and used as the cache key below.
        val normalizedServiceUrl = registered.serviceUrl.ifBlank { DEFAULT_SERVICE_URL }.trim().trimEnd('/')
        settings.serviceUrl = normalizedServiceUrl
        settings.token = registered.vpnToken
        // Marking the identity bound stops onStart from running the identity backfill again.
        settings.stableDeviceIdentityBound = true
        serviceUrlState.value = normalizedServiceUrl
        tokenState.value = registered.vpnToken

        // The relay URL and the endpoint are cached only when the server returned them; blank
        // values leave the existing cache alone.
        if (registered.yandexFunctionUrl.isNotBlank()) {
            settings.cacheFunctions(normalizedServiceUrl, registered.yandexFunctionUrl)
            functionUrlState.value = registered.yandexFunctionUrl
        }

        if (registered.hysteriaServer.isNotBlank() && registered.hysteriaSni.isNotBlank()) {
            settings.cacheHysteria(
                normalizedServiceUrl,
                HysteriaEndpoint(
                    server = registered.hysteriaServer,
                    sni = registered.hysteriaSni
                )
            )
        }

        // For a free device a local account snapshot is built from the registration so limits show
        // at once. Direct remaining null gives enabled and not exhausted; 0 gives disabled and
        // exhausted; 5 gives enabled and not exhausted. Relay not allowed gives remaining 0 and
        // exhausted.
        if (seedFreeAccount) {
            val directRemaining = registered.directRemainingBytes
            val snapshot = AccountSnapshot(
                balanceKopecks = 0L,
                directKopecksPerGiB = 0L,
                relayKopecksPerGiB = 0L,
                lowBalanceKopecks = 0L,
                billingEnforced = false,
                updatedAt = "",
                receivedAtMillis = System.currentTimeMillis(),
                plan = "FREE",
                deviceId = registered.deviceId,
                accessScope = registered.accessScope,
                registrationRequiredForFullFree = registered.registrationRequiredForFullFree,
                directRateLimitMbps = registered.directRateLimitMbps,
                direct = AccountCarrierSnapshot(
                    enabled = directRemaining == null || directRemaining > 0L,
                    usedBytes = registered.directUsedBytes,
                    limitBytes = registered.directLimitBytes,
                    remainingBytes = directRemaining,
                    exhausted = directRemaining != null && directRemaining <= 0L,
                    rateLimitMbps = registered.directRateLimitMbps
                ),
                relay = AccountCarrierSnapshot(
                    enabled = registered.relayAllowed,
                    limitBytes = registered.relayLimitBytes,
                    remainingBytes = if (registered.relayAllowed) registered.relayLimitBytes else 0L,
                    exhausted = !registered.relayAllowed
                )
            )
            settings.cacheAccount(snapshot)
            TunnelState.updateAccount(snapshot)
            normalizeConnectionModeForAccount(snapshot, reconnect = false)
        } else {
            // Otherwise the old snapshots are cleared and the mode is normalized against no
            // account until refreshes fill them in.
            TunnelState.clearAccessSnapshots()
            normalizeConnectionModeForAccount(null, reconnect = false)
        }

        // Marking the epoch changed lets pending node-policy and account refreshes run for the new
        // access.
        accessRefreshEpoch.markAccessChanged()
        configMessageState.value = successMessage
        // Resetting the flag lets the provisioning refresh that follows run again for the new
        // credentials.
        startupProvisioningAttempted = false
        refreshProvisioningIfDirectMissing()
        refreshForegroundDataNow()
        refreshPendingAccessMetadata()
        startAccountRefreshTicker()
    }

    private fun importBootstrap(rawQrValue: String) {
        val currentStatus = TunnelState.current().status
        if (!TunnelUiLogic.canEditAccess(currentStatus)) {
            configMessageState.value = "Сначала остановите VPN, затем импортируйте новый доступ."
            return
        }

        // Parser errors are shown; on success the credentials are saved before the refresh that
        // uses them.
        runCatching { BootstrapConfigParser.parse(rawQrValue) }
            .onSuccess { bootstrap ->
                saveBootstrap(bootstrap)
                configMessageState.value = "QR принят. Получаю актуальную конфигурацию…"
                // connectAfterRefresh is false, so importing never starts the tunnel by itself.
                refreshProvisioning(bootstrap, false)
            }
            .onFailure { error ->
                configMessageState.value = error.message ?: "Не удалось прочитать QR"
            }
    }

    /**
     * Returns an error message for the caller to show, or null once the access has been saved and
     * a refresh started. Parse and validation errors are returned without writing the shared
     * message state.
     */
    internal fun applyAccess(serviceUrl: String, rawAccess: String): String? {
        val currentStatus = TunnelState.current().status
        if (!TunnelUiLogic.canEditAccess(currentStatus)) {
            return "Сначала остановите VPN"
        }
        return runCatching {
            AccessInputParser.parse(rawAccess, serviceUrl)
        }.fold(
            onSuccess = { provisioningInput ->
                val validationError = ClientConfigValidator.validateProvisioning(
                    provisioningInput.serviceUrl,
                    provisioningInput.token
                )
                if (validationError != null) {
                    validationError
                } else {
                    saveBootstrap(provisioningInput)
                    configMessageState.value = "Доступ сохранён. Обновляю конфигурацию транспорта…"
                    refreshProvisioning(provisioningInput, false)
                    null
                }
            },
            onFailure = { error ->
                error.message ?: "Не удалось разобрать доступ"
            }
        )
    }

    private fun saveBootstrap(bootstrap: BootstrapConfig) {
        val normalizedServiceUrl = bootstrap.serviceUrl.trim().trimEnd('/')
        val normalizedToken = bootstrap.token.trim()
        val previousServiceUrl = settings.serviceUrl.trim().trimEnd('/')
        val previousToken = settings.token.trim()
        // Comparison is on trimmed values with the trailing slash removed, so a change in
        // whitespace alone is not a credential change.
        val credentialsChanged = previousServiceUrl != normalizedServiceUrl || previousToken != normalizedToken
        // Running quota and node-policy jobs are cancelled even when nothing changed, so they
        // can't write results from before the save.
        quotaRefreshJob?.cancel()
        nodePolicyJob?.cancel()
        // Admin state is dropped only when the token itself differs, not when only the URL
        // changes.
        resetAdminBillingForTokenChange(oldToken = settings.token, newToken = normalizedToken)
        if (credentialsChanged) {
            // On a real change, token-scoped caches and snapshots are cleared, and both throttle
            // timestamps go back to 0 so the next refreshes aren't debounced.
            settings.clearTokenScopedSnapshots()
            TunnelState.clearAccessSnapshots()
            nodePolicyState.value = null
            lastQuotaRefreshAt = 0L
            lastAccessMetadataAttemptAt = 0L
        }
        accessRefreshEpoch.markAccessChanged()
        serviceUrlState.value = normalizedServiceUrl
        tokenState.value = normalizedToken
        settings.serviceUrl = normalizedServiceUrl
        settings.token = normalizedToken

        // A bootstrap without a fallback URL keeps whatever relay is already cached.
        bootstrap.fallbackTransportUrl?.let { function ->
            settings.cacheFunctions(normalizedServiceUrl, function)
            functionUrlState.value = function
        }
    }

    internal fun toggleTunnel() {
        val current = TunnelState.current().status
        // A tap while STOPPING does nothing. ERROR goes straight to a user connect without the
        // trusted Wi-Fi check that DISCONNECTED gets.
        when (current) {
            TunnelState.Status.CONNECTED,
            TunnelState.Status.CONNECTING -> stopTunnel(reconnect = false)
            TunnelState.Status.STOPPING -> Unit
            TunnelState.Status.DISCONNECTED -> {
                if (currentTrustedWifiSsid() != null) {
                    handleTrustedWifiConnectTap()
                } else {
                    requestUserConnect()
                }
            }
            TunnelState.Status.ERROR -> requestUserConnect()
        }
    }

    private fun handleTrustedWifiConnectTap() {
        // The SSID is read again here, so if it stopped matching the saved list since the tap was
        // routed, this falls back to a normal connect.
        val ssid = currentTrustedWifiSsid()
            ?: run {
                requestUserConnect()
                return
            }
        // Second tap inside the window: the window closes and the tunnel is forced on despite the
        // trusted network.
        if (trustedWifiForceConfirmState.value) {
            trustedWifiForceConfirmJob?.cancel()
            trustedWifiForceConfirmState.value = false
            settings.vpnDesiredEnabled = true
            // The SSID is cut to 80 characters in the diagnostic entry.
            TunnelState.recordDiagnostic("TRUSTED-WIFI", "User confirmed VPN on trusted Wi-Fi: ${ssid.take(80)}")
            requestVpnStart(forceTrustedWifi = true)
        } else {
            // First tap: the VPN is marked as desired and a normal start is requested, while the
            // toast tells the user a second tap forces it. This path calls requestVpnStart
            // directly, without the update prompt or the CONNECTING update in connectTunnel.
            settings.vpnDesiredEnabled = true
            trustedWifiForceConfirmState.value = true
            trustedWifiForceConfirmJob?.cancel()
            // The confirmation window closes on its own after a few seconds.
            trustedWifiForceConfirmJob = lifecycleScope.launch {
                delay(TrustedWifiPolicy.FORCE_CONFIRM_MS)
                trustedWifiForceConfirmState.value = false
            }
            Toast.makeText(
                this,
                "VPN на паузе в доверенной Wi-Fi «$ssid». Нажмите ещё раз — Подключить всё равно.",
                Toast.LENGTH_LONG
            ).show()
            requestVpnStart(forceTrustedWifi = false)
        }
    }

    private fun requestUserConnect() {
        // The screen shows CONNECTING at once, before validation and the update check.
        beginPendingConnectUiFeedback()
        val token = settings.token.trim()
        val provisioningError = ClientConfigValidator.validateProvisioning(settings.serviceUrl, token)
        // Invalid access still goes through connectTunnel, which puts the validation message into
        // an ERROR state.
        if (provisioningError != null) {
            connectTunnel(explicitReconnect = false)
            return
        }
        val now = System.currentTimeMillis()
        // The check forced here runs asynchronously. The prompt decision just below uses whatever
        // release is already in state, so a check started here can only affect a later connect.
        if (clientUpdateJob?.isActive != true && clientUpdateStore.shouldCheck(now, ClientUpdatePromptPolicy.CONNECT_FRESH_MS)) {
            checkClientUpdate(force = true)
        }
        continueUserConnectAfterUpdateCheck()
    }


    private fun beginPendingConnectUiFeedback() {
        val current = TunnelState.current()
        val startingFromUserIntent = current.status == TunnelState.Status.DISCONNECTED || current.status == TunnelState.Status.ERROR
        // Only a connect started from DISCONNECTED or ERROR gets the optimistic state; an active
        // tunnel is left as it is.
        if (!startingFromUserIntent) return

        pendingConnectUiFeedback = true
        TunnelState.update(
            TunnelState.Status.CONNECTING,
            "Подготавливаю подключение…",
            current.transport,
        )
    }

    private fun clearPendingConnectUiFeedback(message: String = "Готов к подключению") {
        if (!pendingConnectUiFeedback) return
        pendingConnectUiFeedback = false
        // The rollback happens only if the status is still CONNECTING, so any other state reported
        // in the meantime is kept.
        if (TunnelState.current().status == TunnelState.Status.CONNECTING) {
            TunnelState.update(TunnelState.Status.DISCONNECTED, message)
        }
    }

    private fun continueUserConnectAfterUpdateCheck() {
        val releaseToOfferBeforeLaunch = clientUpdateState.value.release
        // If a release should be offered and no snooze is active, the connect is held back until
        // the user picks one of the three prompt actions.
        if (releaseToOfferBeforeLaunch != null && ClientUpdatePromptPolicy.shouldPrompt(
                currentVersionCode = appVersionCode,
                releaseVersionCode = releaseToOfferBeforeLaunch.versionCode,
                nowMillis = System.currentTimeMillis(),
                snoozeUntilMillis = clientUpdateStore.snoozeUntilMillis,
            )
        ) {
            clearPendingConnectUiFeedback("Доступно обновление перед подключением")
            showClientUpdateConnectPrompt.value = true
            return
        }
        connectTunnel(explicitReconnect = false)
    }

    fun installClientUpdateFromConnectPrompt() {
        // Installing from the prompt does not connect afterwards.
        showClientUpdateConnectPrompt.value = false
        installClientUpdate()
    }

    fun remindUpdateAtNextConnect() {
        // No snooze is stored, so the prompt can appear again on the next connect.
        showClientUpdateConnectPrompt.value = false
        connectTunnel(explicitReconnect = false)
    }

    fun remindUpdateInHour() {
        // The snooze time is stored in the update store, so shouldPrompt stays quiet until it
        // passes, and the tunnel connects now.
        clientUpdateStore.snoozeUntilMillis = ClientUpdatePromptPolicy.oneHourFrom(System.currentTimeMillis())
        showClientUpdateConnectPrompt.value = false
        connectTunnel(explicitReconnect = false)
    }

    private fun startClientUpdateTicker() {
        if (!distribution.selfUpdateEnabled) return
        // Only one ticker runs at a time; onStop cancels it and onStart starts it again.
        if (clientUpdateTickerJob?.isActive == true) return
        clientUpdateTickerJob = lifecycleScope.launch {
            while (isActive) {
                // UPDATE_CHECK_INTERVAL_MS is one hour. The delay comes first, so the first automatic
                // check happens an hour after start.
                delay(UPDATE_CHECK_INTERVAL_MS)
                // A non-forced check still respects the stored last-check time.
                checkClientUpdate(force = false)
            }
        }
    }

    fun reconnectTunnel() {
        // Only a CONNECTED tunnel is restarted. The stop sets pendingReconnect, and the state
        // listener connects again once DISCONNECTED is reported.
        if (TunnelState.current().status != TunnelState.Status.CONNECTED) return
        stopTunnel(reconnect = true)
    }

    private fun connectTunnel(explicitReconnect: Boolean) {
        // A real connect takes over from any optimistic CONNECTING state, so there is nothing left
        // to roll back.
        pendingConnectUiFeedback = false

        val currentAccount = TunnelState.current().account
        normalizeConnectionModeForAccount(currentAccount, reconnect = false)

        // The values come from the screen state, not from settings, and the trimmed forms are
        // written back to both below.
        val serviceUrl = serviceUrlState.value.trim().trimEnd('/')
        val token = tokenState.value.trim()
        ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let { error ->
            TunnelState.update(TunnelState.Status.ERROR, error)
            return
        }

        settings.serviceUrl = serviceUrl
        settings.token = token
        serviceUrlState.value = serviceUrl
        tokenState.value = token
        // Any running provisioning refresh is cancelled before the start, so it can't also request
        // a start or overwrite the state.
        provisioningJob?.cancel()
        provisioningJob = null

        // The relay field on screen is updated only when a relay is cached; otherwise it keeps its
        // value.
        val cachedFunctions = settings.cachedFunctionsFor(serviceUrl)
        if (cachedFunctions != null) {
            functionUrlState.value = cachedFunctions
        }

        TunnelState.update(
            TunnelState.Status.CONNECTING,
            if (explicitReconnect) "Переподключение…" else "Подключение…",
            "Hysteria 2 Direct",
        )
        requestVpnStart()
    }

    private fun stopTunnel(reconnect: Boolean) {
        // The reconnect flag must be set before the stop is sent, because the state listener reads
        // it when DISCONNECTED arrives.
        pendingReconnect = reconnect
        if (!reconnect) {
            // A plain stop also drops the optimistic connect flag; a reconnect keeps it.
            pendingConnectUiFeedback = false
        }
        // Clearing this makes the VPN consent callback ignore a result that is still outstanding.
        pendingStart = false
        provisioningJob?.cancel()
        provisioningJob = null
        TunnelState.update(
            TunnelState.Status.STOPPING,
            if (reconnect) "Останавливаю текущий туннель для переподключения…" else "Останавливаю VPN…",
        )
        // The stop is sent as an ACTION_STOP intent to the service.
        stopVpnService()
    }

    fun changeAccount() {
        val token = settings.token.trim()
        if (token.isBlank()) {
            configMessageState.value = "Сначала настройте это устройство."
            return
        }

        // There is no busy guard here, so repeated taps can start overlapping unlink requests.
        configMessageState.value = "Отвязываю устройство от текущего аккаунта…"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                changeAccountResult(token)
            }
            result.onSuccess {
                // On success the stored token is kept while account snapshots are cleared; the
                // forced refresh and the ticker then read the account again.
                settings.clearTokenScopedSnapshots()
                TunnelState.clearAccessSnapshots()
                normalizeConnectionModeForAccount(account = null, reconnect = false)
                configMessageState.value = "Устройство отвязано. Теперь выберите новый аккаунт через QR, код с сайта или вход по email и паролю."
                refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)
                startAccountRefreshTicker()
            }.onFailure { error ->
                configMessageState.value = error.message?.trim().orEmpty().ifBlank { "Не удалось отвязать устройство от аккаунта." }
            }
        }
    }

    // An already registered device without a bound stable identity is re-confirmed once.
    private fun refreshStableDeviceIdentityIfNeeded() {
        // Runs only with a token and without a bound identity, and not while another registration
        // job is active.
        if (settings.token.isBlank() || settings.stableDeviceIdentityBound) return
        if (startupRegistrationJob?.isActive == true) return
        configMessageState.value = "Обновляю идентификатор этого устройства…"
        startupRegistrationJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                registerStableDeviceIdentity()
            }
            result.onSuccess { registered ->
                saveRegisteredDeviceAccess(
                    registered,
                    "Устройство подтверждено. Привязка и лимиты сохранены.",
                    seedFreeAccount = registered.accessScope == "anonymous_free",
                )
                // Success and failure both continue the normal startup. After a failure the bound
                // flag is still false, so the next onStart tries again.
                resumeAuthenticatedStartupAfterIdentityBackfill()
            }.onFailure { cause ->
                configMessageState.value =
                    "Не удалось подтвердить устройство: ${cause.message ?: "ошибка сети"}. Повторю при следующем запуске."
                resumeAuthenticatedStartupAfterIdentityBackfill()
            }
        }
    }

    /**
     * Runs the same steps as onStart's fully registered branch, in the same order.
     */
    private fun resumeAuthenticatedStartupAfterIdentityBackfill() {
        refreshProvisioningIfDirectMissing()
        reportCompletedClientUpdateIfNeeded()
        checkClientUpdate(false)
        startClientUpdateTicker()
        refreshForegroundDataNow()
        startAccountRefreshTicker()
        if (settings.pendingPaymentId.isNotBlank() && settings.pendingPaymentProvider.isNotBlank()) {
            refreshPendingPayment()
        }
    }

    private fun autoRegisterDeviceIfNeeded() {
        // Runs once per activity instance and only while no token is stored.
        if (startupRegistrationAttempted || settings.token.isNotBlank()) return
        startupRegistrationAttempted = true
        configMessageState.value = "Настраиваю это устройство…"
        // Any earlier registration job is cancelled before this one starts.
        startupRegistrationJob?.cancel()
        startupRegistrationJob = lifecycleScope.launch {
            val registration = withContext(Dispatchers.IO) {
                autoRegisterDeviceResult()
            }
            registration.onSuccess { registered ->
                val freeExistingOrNew = registered.accessScope == "anonymous_free"
                saveRegisteredDeviceAccess(
                    registered,
                    if (freeExistingOrNew) {
                        "Устройство готово. Бесплатный доступ активирован."
                    } else {
                        "Устройство восстановлено. Привязка к аккаунту сохранена."
                    },
                    seedFreeAccount = freeExistingOrNew,
                )
            }.onFailure { cause ->
                configMessageState.value =
                    "Не удалось зарегистрировать устройство: ${cause.message ?: "ошибка сети"}. Повторю при следующем запуске."
                // Resetting the flag lets the next onStart try the registration again.
                startupRegistrationAttempted = false
            }
        }
    }

    private fun refreshProvisioningIfDirectMissing() {
        // The flag is set before validation, so invalid access also uses up the attempt until
        // saveRegisteredDeviceAccess clears it.
        if (startupProvisioningAttempted) return
        startupProvisioningAttempted = true
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) return
        val cachedEndpoint = settings.cachedHysteriaFor(serviceUrl)
        // The refresh runs silently, without starting the tunnel, whether or not an endpoint is
        // cached; the cached endpoint only decides whether a diagnostic line is written.
        refreshProvisioning(BootstrapConfig(serviceUrl, token, settings.cachedFunctionsFor(serviceUrl)), false, false)
        if (cachedEndpoint != null) {
            TunnelState.recordDiagnostic("POLICY", "Foreground managed-policy refresh with cached Direct endpoint")
        }
    }

    fun refreshCurrentProvisioning() {
        // This is the user-started refresh, so it refuses while editing is locked and shows its
        // progress message.
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем обновите конфигурацию."
            return
        }
        val serviceUrl = serviceUrlState.value.trim().trimEnd('/')
        val token = tokenState.value.trim()
        ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let {
            configMessageState.value = it
            return
        }
        val bootstrap = BootstrapConfig(serviceUrl, token, settings.cachedFunctionsFor(serviceUrl))
        configMessageState.value = "Обновляю настройки подключения…"
        refreshProvisioning(bootstrap, false)
    }

    // Fetches the provisioning manifest; if that fails, falls back to the cached
    // or bootstrap transport URL.
    private fun refreshProvisioning(
        bootstrap: BootstrapConfig,
        connectAfterRefresh: Boolean,
        showMessage: Boolean = true
    ) {
        // Only the latest refresh may write results; an earlier one is cancelled.
        provisioningJob?.cancel()
        provisioningJob = lifecycleScope.launch {
            val result = runCatching {
                val manifest = withContext(Dispatchers.IO) {
                    fetchManifest(bootstrap)
                }
                // A manifest with neither transport counts as a failure; error throws here and
                // runCatching turns it into a failed result.
                manifest.takeIf { it.selectHysteria2() != null || it.selectFunctionsHttps() != null }
                    ?: error("Сервер не вернул доступный способ подключения")
            }.onFailure { if (it is CancellationException) throw it }

            val manifest = result.getOrNull()
            if (manifest != null) {
                val managedExclusions = manifest.managedExclusions
                if (managedExclusions != null) {
                    val context: Context = this@MainActivity
                    val policyStore = ManagedExclusionPolicyStore(context)
                    val previousExclusions = policyStore.effective()
                    // The remote policy is used only if the store accepts it; the previous policy
                    // is read first so the two can be compared.
                    if (policyStore.acceptRemote(managedExclusions)) {
                        val effective = policyStore.effective()
                        managedExclusionsState.value = effective
                        // A change in either hash or revision counts as a change.
                        val exclusionsChanged =
                            previousExclusions.hash != effective.hash ||
                                previousExclusions.revision != effective.revision
                        val activeTunnel = TunnelState.current().status in setOf(
                            TunnelState.Status.CONNECTING,
                            TunnelState.Status.CONNECTED
                        )
                        // A running or starting tunnel is told only when something changed. A
                        // different set of enabled packages needs a full exclusion reconfigure;
                        // any other change only needs the domain policy refreshed.
                        if (exclusionsChanged && activeTunnel) {
                            val action =
                                if (previousExclusions.enabledPackages() != effective.enabledPackages()) {
                                    CpsVpnService.ACTION_RECONFIGURE_EXCLUSIONS
                                } else {
                                    CpsVpnService.ACTION_REFRESH_DOMAIN_POLICY
                                }
                            context.startService(
                                Intent(context, CpsVpnService::class.java).setAction(action)
                            )
                        }
                    }
                }
                val hysteria = manifest.selectHysteria2()
                // The endpoint and relay are cached under the bootstrap's service URL, which may
                // differ from the one stored in settings.
                hysteria?.let { settings.cacheHysteria(bootstrap.serviceUrl, it) }

                val functionUrl = manifest.selectFunctionsHttps()
                functionUrl?.let {
                    settings.cacheFunctions(bootstrap.serviceUrl, it)
                    functionUrlState.value = it
                }

                refreshPendingAccessMetadata()

                if (showMessage) {
                    configMessageState.value = "Конфигурация обновлена с ${bootstrap.serviceUrl}"
                }
                if (connectAfterRefresh) {
                    requestVpnStart()
                }
                return@launch
            }

            // On failure the relay cached for this service is tried first, then the bootstrap's
            // fallback URL; the one chosen must pass validation with the token.
            val cachedUrl =
                settings.cachedFunctionsFor(bootstrap.serviceUrl) ?: bootstrap.fallbackTransportUrl
            if (cachedUrl != null &&
                ClientConfigValidator.validate(cachedUrl, bootstrap.token) == null
            ) {
                // A usable fallback is cached even if it came from the bootstrap, so later
                // refreshes find it.
                settings.cacheFunctions(bootstrap.serviceUrl, cachedUrl)
                functionUrlState.value = cachedUrl
                refreshPendingAccessMetadata()
                if (showMessage) {
                    configMessageState.value =
                        "Сервер настроек временно недоступен — используются сохранённые настройки подключения."
                }
                if (connectAfterRefresh) {
                    requestVpnStart()
                }
            } else {
                // Without any usable transport, the failure's own message is shown, and if a
                // connect was waiting, the tunnel goes to ERROR.
                val message =
                    result.exceptionOrNull()?.message
                        ?: "Не удалось получить конфигурацию транспорта"
                if (showMessage) {
                    configMessageState.value = message
                }
                if (connectAfterRefresh) {
                    TunnelState.update(TunnelState.Status.ERROR, message)
                }
            }
        }
    }

    fun setNodePreference(mode: String, nodeId: String?) {
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        val token = settings.token.trim()
        ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let {
            configMessageState.value = it
            return
        }
        // Only three modes are accepted, and manual needs a non-blank node id.
        if (mode !in setOf(
                "automatic",
                "automatic_ru",
                "manual"
            )
        ) {
            configMessageState.value = "Неизвестный режим выбора сервера"
            return
        }
        if (mode == "manual" && nodeId.isNullOrBlank()) {
            configMessageState.value = "Сервер не выбран"
            return
        }
        val previous = nodePolicyState.value
        // The screen shows the new choice at once by applying it to the current policy. If that
        // local change throws or there is no policy yet, the screen waits for the server's answer.
        val optimisticPolicy = previous?.let { policy ->
            when (mode) {
                "manual" -> {
                    if (nodeId == null) {
                        null
                    } else {
                        runCatching { policy.withManualPreference(nodeId) }.getOrNull()
                    }
                }
                "automatic",
                "automatic_ru" ->
                    runCatching { policy.withAutomaticMode(mode) }.getOrNull()
                else -> null
            }
        }
        if (optimisticPolicy != null) {
            nodePolicyState.value = optimisticPolicy
        }
        configMessageState.value = when (mode) {
            "automatic_ru" -> "Выбран режим Авто РФ"
            "automatic" -> "Выбран автоматический сервер"
            else -> "Применяю выбранный сервер…"
        }
        // A selection still in flight, or a background node-policy refresh, is cancelled so only
        // the latest request writes the state.
        nodePolicyJob?.cancel()
        nodePolicyJob = lifecycleScope.launch {
            runCatching {
                val updated = withContext(Dispatchers.IO) {
                    updateNodePreference(serviceUrl, token, mode, nodeId)
                }
                nodePolicyState.value = updated
                // The message follows the mode the server actually applied, which can differ from
                // the one requested.
                configMessageState.value = when (updated.effective?.selectionMode) {
                    "automatic_ru" -> "Авто РФ: сейчас используется сервер в РФ"
                    "automatic" -> "Авто: сервер выбран автоматически"
                    else -> "Сервер применён"
                }
            }.onFailure { error ->
                if (error is UnknownAdminServerException) {
                    nodePolicyState.value = error.policy
                    configMessageState.value = "Теперь используются актуальные станции подключения."
                    return@onFailure
                }
                // Every other failure restores the policy that was shown before the optimistic
                // change.
                nodePolicyState.value = previous
                configMessageState.value = when (error) {
                    is ServerSelectionUnavailableException ->
                        "Автоматический выбор сервера временно недоступен"
                    is NodePolicyNetworkException ->
                        "Не удалось связаться с сервером настроек"
                    is NodePolicyHttpException ->
                        "Сервер настроек вернул ошибку ${error.status}"
                    else -> error.message ?: "Не удалось применить настройки сервера"
                }
            }
        }
    }

    private fun refreshNodePolicy(announceErrors: Boolean) {
        // The ticket is taken before validation and before the job starts, and goes with the
        // request to the task.
        val refreshTicket = accessRefreshEpoch.currentTicket()
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) return
        // Shares nodePolicyJob with setNodePreference, so a refresh also cancels a user selection
        // still in flight.
        nodePolicyJob?.cancel()
        nodePolicyJob = lifecycleScope.launch {
            refreshNodePolicyTask(serviceUrl, token, refreshTicket, announceErrors)
        }
    }

    private fun syncSettingsState() {
        // Reloads the persisted settings into their mirrors; onStart and the network listener call
        // it.
        showTrafficNotificationState.value = settings.showTrafficInNotification
        networkMonitorEnabledState.value = settings.networkMonitorEnabled
        connectionModeState.value = settings.connectionMode
        networkModeNotificationsState.value = settings.networkModeNotifications
        advancedModeState.value = settings.advancedMode
        trustedWifiEnabledState.value = settings.trustedWifiEnabled
        trustedWifiSsidsState.value = settings.trustedWifiSsids
        // The SSID is read again here too, since permission or location state may have changed.
        refreshCurrentWifiSsid()
        networkConfirmSecondsState.value = settings.networkConfirmSeconds
    }

internal fun setShowTrafficInNotification(value: Boolean) {
    settings.showTrafficInNotification = value
    showTrafficNotificationState.value = value
}

internal fun setAdvancedMode(value: Boolean) {
    settings.advancedMode = value
    advancedModeState.value = value
}

private fun hasTrustedWifiPermission(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

private fun trustedWifiLocationServicesEnabled(): Boolean =
    runCatching {
        // A missing service or any other exception counts as location turned off.
        getSystemService(LocationManager::class.java)!!.isLocationEnabled
    }.getOrDefault(false)

private fun trustedWifiSsidAccessReady(): Boolean =
    hasTrustedWifiPermission() && trustedWifiLocationServicesEnabled()

private fun refreshCurrentWifiSsid() {
    // Without SSID access the current network is shown as unknown.
    currentWifiSsidState.value = if (trustedWifiSsidAccessReady()) {
        trustedWifiSsidReader.currentSsid()
    } else {
        null
    }
}

private fun currentTrustedWifiSsid(): String? {
    // Returns null when the feature is off, SSID access is missing, no network name can be read,
    // or the name is not in the saved set. The name must match a saved SSID exactly.
    if (!settings.trustedWifiEnabled || !trustedWifiSsidAccessReady()) {
        return null
    }

    val ssid = trustedWifiSsidReader.currentSsid() ?: return null
    // The current name is written to state even when it is not trusted.
    currentWifiSsidState.value = ssid
    return ssid.takeIf { it in settings.trustedWifiSsids }
}

private fun requestTrustedWifiPermission(action: TrustedWifiPermissionAction) {
    pendingTrustedWifiPermissionAction = action
    // Both location permissions are requested together; the callback still accepts only fine.
    trustedWifiPermission.launch(
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    )
}

internal fun setTrustedWifiEnabled(value: Boolean) {
    // Turning the feature off never needs a permission.
    if (!value) {
        applyTrustedWifiEnabled(false)
        return
    }

    if (!hasTrustedWifiPermission()) {
        // Without fine location, enabling waits for the permission callback, which applies ENABLE
        // once it is granted.
        requestTrustedWifiPermission(TrustedWifiPermissionAction.ENABLE)
        return
    }

    applyTrustedWifiEnabled(true)
}

private fun applyTrustedWifiEnabled(value: Boolean) {
    settings.trustedWifiEnabled = value
    trustedWifiEnabledState.value = value
    refreshCurrentWifiSsid()

    // With the permission held but location off, the feature is saved as on but can't read network
    // names, and the user is warned that the VPN stays on meanwhile.
    if (value && hasTrustedWifiPermission() && !trustedWifiLocationServicesEnabled()) {
        configMessageState.value =
            "Доверенные Wi-Fi включены, но геолокация Android выключена. Пока она выключена, VPN останется включённым."
    }

    notifyTrustedWifiSettingsChanged()
}

internal fun addCurrentTrustedWifi() {
    if (!hasTrustedWifiPermission()) {
        requestTrustedWifiPermission(TrustedWifiPermissionAction.ADD_CURRENT)
        return
    }

    addCurrentTrustedWifiInternal()
}

private fun addCurrentTrustedWifiInternal() {
    refreshCurrentWifiSsid()

    // A blank name is treated the same as an unreadable one.
    val ssid = currentWifiSsidState.value?.takeIf { it.isNotBlank() }
    if (ssid == null) {
        configMessageState.value =
            "Не удалось определить текущую Wi-Fi сеть. Проверьте подключение, разрешение геолокации и что геолокация Android включена."
        return
    }

    // Adding to a set ignores duplicates, so saving the same network twice leaves one entry.
    val updated = settings.trustedWifiSsids + ssid
    settings.trustedWifiSsids = updated
    trustedWifiSsidsState.value = updated

    // Trusting a network also turns the feature on if it was off.
    if (!settings.trustedWifiEnabled) {
        settings.trustedWifiEnabled = true
        trustedWifiEnabledState.value = true
    }

    configMessageState.value = "Доверенная Wi-Fi добавлена: $ssid"
    notifyTrustedWifiSettingsChanged()
}

internal fun removeTrustedWifi(ssid: String) {
    val updated = settings.trustedWifiSsids - ssid
    settings.trustedWifiSsids = updated
    trustedWifiSsidsState.value = updated

    // Removing the last network also turns the feature off.
    if (updated.isEmpty()) {
        settings.trustedWifiEnabled = false
        trustedWifiEnabledState.value = false
    }

    notifyTrustedWifiSettingsChanged()
}

private fun notifyTrustedWifiSettingsChanged() {
    // The service is told only when the VPN is meant to be on or a tunnel is starting or running;
    // otherwise the saved settings are enough.
    if (!settings.vpnDesiredEnabled &&
        TunnelState.current().status !in setOf(
            TunnelState.Status.CONNECTING,
            TunnelState.Status.CONNECTED
        )
    ) {
        return
    }

    startService(
        Intent(this, CpsVpnService::class.java)
            .setAction(CpsVpnService.ACTION_RECONFIGURE_TRUSTED_WIFI)
    )
}

internal fun setNetworkMonitorEnabled(value: Boolean) {
    settings.networkMonitorEnabled = value
    networkMonitorEnabledState.value = value

    val status = TunnelState.current().status
    // A running or starting tunnel gets the matching monitor action at once; a stopped one picks
    // up the setting later.
    if (status == TunnelState.Status.CONNECTING || status == TunnelState.Status.CONNECTED) {
        val action = if (value) {
            CpsVpnService.ACTION_RECONFIGURE_MONITOR
        } else {
            CpsVpnService.ACTION_DISABLE_MONITOR
        }

        startService(
            Intent(this, CpsVpnService::class.java)
                .setAction(action)
        )
    }

    // Turning the monitor on asks for notification permission when network-mode notifications are
    // enabled.
    if (value && settings.networkModeNotifications) {
        requestNotificationPermissionIfNeeded()
    }
}

internal fun setConnectionMode(value: ConnectionMode) {
    // The requested mode is checked against the current account. A mode the account can't use is
    // replaced and the user sees a short toast.
    val normalized = TunnelUiLogic.normalizeConnectionModeForAccount(
        value,
        TunnelState.current().account
    )
    if (normalized != value) {
        Toast.makeText(
            this,
            "Этот режим временно недоступен",
            Toast.LENGTH_SHORT
        ).show()
    }
    // If the stored mode already equals the result, only the state is refreshed and nothing
    // reconnects.
    if (settings.connectionMode == normalized) {
        connectionModeState.value = normalized
        return
    }
    settings.connectionMode = normalized
    connectionModeState.value = normalized

    // A CONNECTED tunnel is restarted to apply the new mode.
    if (TunnelState.current().status == TunnelState.Status.CONNECTED) {
        reconnectTunnel()
    }
}

/**
 * Приводит сохранённый режим подключения к допустимому для аккаунта.
 */
internal fun normalizeConnectionModeForAccount(
    account: AccountSnapshot?,
    reconnect: Boolean = false
) {
    val current = settings.connectionMode
    // Nothing changes unless normalization gives a different mode.
    val normalized = TunnelUiLogic.normalizeConnectionModeForAccount(current, account)
    if (current == normalized) {
        connectionModeState.value = normalized
        return
    }
    settings.connectionMode = normalized
    connectionModeState.value = normalized
    TunnelState.recordDiagnostic(
        "POLICY",
        "Legacy connection mode normalized to AUTO"
    )
    // The reconnect happens only when asked and while CONNECTED; every call in this file passes
    // false.
    if (reconnect && TunnelState.current().status == TunnelState.Status.CONNECTED) {
        reconnectTunnel()
    }
}

internal fun saveExclusions(
    packages: Set<String>,
    domains: List<UserDomainExclusion>,
    prefixes: List<String>
) {
    val appStore = AppExclusionStore(this)
    val domainStore = UserDomainExclusionStore(this)
    val prefixStore = UserIpPrefixExclusionStore(this)
    // The previous values are read before saving so changes can be detected afterwards.
    val previousApps = appStore.selected()
    val previousDomains = domainStore.selected()
    val previousPrefixes = prefixStore.selected()

    appStore.save(packages)
    domainStore.save(domains)
    prefixStore.save(prefixes)

    // The stores are read again after saving, so state and comparisons use what the stores
    // actually kept, not the raw input.
    val normalizedApps = appStore.selected()
    val normalizedDomains = domainStore.selected()
    val normalizedPrefixes = prefixStore.selected()

    appExclusionsState.value = normalizedApps
    userDomainExclusionsState.value = normalizedDomains
    userIpPrefixExclusionsState.value = normalizedPrefixes

    // The domain count includes only enabled entries.
    TunnelState.recordDiagnostic(
        "POLICY",
        "Exclusion settings saved: apps=${normalizedApps.size}, domains=${normalizedDomains.count { it.enabled }}, prefixes=${normalizedPrefixes.size}"
    )

    // The decision order below: changed apps take priority and need a full exclusion reconfigure;
    // a change only to domains or prefixes needs just a domain-policy refresh; with nothing
    // changed a reconfigure is still sent. For example, with the VPN desired and only a prefix
    // added, the service receives ACTION_REFRESH_DOMAIN_POLICY.
    val appsChanged = previousApps != normalizedApps
    val domainPolicyChanged =
        previousDomains != normalizedDomains ||
            previousPrefixes != normalizedPrefixes

    // Сервис уведомляется только если VPN должен быть включён.
    val action = when {
        appsChanged && settings.vpnDesiredEnabled -> CpsVpnService.ACTION_RECONFIGURE_EXCLUSIONS
        domainPolicyChanged && settings.vpnDesiredEnabled -> CpsVpnService.ACTION_REFRESH_DOMAIN_POLICY
        !appsChanged && !domainPolicyChanged && settings.vpnDesiredEnabled -> CpsVpnService.ACTION_RECONFIGURE_EXCLUSIONS
        else -> null
    }

    if (action != null) {
        startService(Intent(this, CpsVpnService::class.java).setAction(action))
    }
}

internal fun setNetworkModeNotifications(value: Boolean) {
    settings.networkModeNotifications = value
    networkModeNotificationsState.value = value
    if (value) requestNotificationPermissionIfNeeded()
}

internal fun setNetworkConfirmSeconds(value: Int) {
    // The value is normalized before it is compared, so input that normalizes to the stored value
    // does nothing.
    val sanitized = NetworkConfirmSetting.normalizeSeconds(value)

    if (settings.networkConfirmSeconds != sanitized) {
        settings.networkConfirmSeconds = sanitized
        networkConfirmSecondsState.value = sanitized

        val status = TunnelState.current().status

        // A running or starting tunnel reloads its monitor to use the new confirmation time.
        if (status == TunnelState.Status.CONNECTING || status == TunnelState.Status.CONNECTED) {
            startService(
                Intent(this, CpsVpnService::class.java)
                    .setAction(CpsVpnService.ACTION_RECONFIGURE_MONITOR)
            )
        }
    }
}

    /**
     * Runs the block against the control API and returns its result. It blocks, so callers use the
     * IO dispatcher. The block gets the client both as receiver and as argument, and each client
     * is closed by use after the block.
     */
    internal fun <T> executeControlApi(
        token: String,
        onAdminStatsCapability: (Boolean) -> Unit = {},
        preferRelay: Boolean = false,
        block: OkHttpFunctionsClient.(OkHttpFunctionsClient) -> T,
    ): T {
        // The direct client talks to the stored service URL and enables the extra routes that the
        // relay client leaves off.
        fun directClient(
            token: String,
            onAdminStatsCapability: (Boolean) -> Unit,
        ): OkHttpFunctionsClient = OkHttpFunctionsClient(
            serviceUrl = settings.serviceUrl,
            token = token,
            allowSupabaseRoutes = true,
            onAdminStatsCapability = onAdminStatsCapability,
        )

        fun relayClient(
            relayUrl: String,
            token: String,
            onAdminStatsCapability: (Boolean) -> Unit,
        ): OkHttpFunctionsClient = OkHttpFunctionsClient(
            serviceUrl = relayUrl,
            token = token,
            onAdminStatsCapability = onAdminStatsCapability,
        )

        val provisioningError = ClientConfigValidator.validateProvisioning(settings.serviceUrl, token)
        // Invalid access throws IllegalStateException carrying the validator's message, which
        // callers wrapping this in runCatching show or ignore.
        check(provisioningError == null) { provisioningError.orEmpty() }
        val relayUrl = settings.cachedFunctionsFor(settings.serviceUrl)
        return run {
            // With preferRelay and a cached relay, only the relay is tried and a failure there is
            // not retried directly.
            if (preferRelay && relayUrl != null) return@run relayClient(relayUrl, token, onAdminStatsCapability).use { it.block(it) }
            try {
                directClient(token, onAdminStatsCapability).use { it.block(it) }
            } catch (error: Throwable) {
                // A failed direct call is retried through the relay only when the route policy
                // accepts the error and a relay is cached; otherwise the original error is thrown.
                // The block may therefore run twice, so it must tolerate being repeated.
                if (!ControlApiRoutePolicy.shouldFallback(error) || relayUrl == null) throw error
                relayClient(relayUrl, token, onAdminStatsCapability).use { it.block(it) }
            }
        }
    }

    private fun checkClientUpdate(force: Boolean) {
        if (!distribution.selfUpdateEnabled) return
        // No new check starts while a check or an install is running.
        if (clientUpdateJob?.isActive == true || clientInstallJob?.isActive == true) {
            return
        }
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        val now = System.currentTimeMillis()
        // A non-forced check runs only when the store says the hourly interval has passed.
        if (!force && !clientUpdateStore.shouldCheck(now, UPDATE_CHECK_INTERVAL_MS)) return
        clientUpdateState.value = clientUpdateState.value.copy(
            checking = true,
            message = if (force) "Проверяю обновление…" else clientUpdateState.value.message,
        )
        clientUpdateJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { checkClientUpdateResult(token) }
            // If an install started while the check was running, the result is dropped so it can't
            // overwrite the install progress.
            if (clientInstallJob?.isActive == true) return@launch
            result.onSuccess { release ->
                clientUpdateStore.lastCheckAtMillis = System.currentTimeMillis()
                // Success replaces the whole status, which also clears any old progress. A null
                // release means the installed version is current.
                clientUpdateState.value = ClientUpdateStatus(
                    release = release,
                    checking = false,
                    downloading = false,
                    message = if (release == null) "Установлена актуальная версия" else "Доступно обновление ${release.versionName}",
                )
            }.onFailure { error ->
                        clientUpdateState.value = clientUpdateState.value.copy(
                            checking = false,
                            message = TunnelUiLogic.userFacingError(error.message.orEmpty()).ifBlank {
                                "Не удалось проверить обновление"
                            },
                )
            }
        }
    }

    internal fun installClientUpdate() {
        if (!distribution.selfUpdateEnabled) return
        // Recorded before the guards, so even taps that are ignored leave a trace in the
        // diagnostics.
        TunnelState.recordDiagnostic("UPDATE", "install/update callback invoked")
        if (clientInstallJob?.isActive == true) return
        // Nothing happens without a release found by a check.
        val release = clientUpdateState.value.release ?: return
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        clientUpdateState.value = clientUpdateState.value.copy(
            checking = false,
            downloading = true,
            message = "Скачиваю обновление…",
            progress = ClientUpdateProgress(ClientUpdateStage.DOWNLOADING, 0, release.sizeBytes),
        )
        clientInstallJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { downloadClientUpdate(release, token) }
            result.onSuccess { apk ->
                clientUpdateStore.markPending(release)
                withContext(Dispatchers.IO) {
                    installClientUpdateVerified(token, release)
                }
                // The release and APK are kept until the installer actually opens, so the
                // install-permission round trip can continue with them.
                pendingUpdateInstall = release to apk
                clientUpdateState.value = clientUpdateState.value.copy(
                    downloading = false,
                    message = "APK проверен. Android попросит подтверждение установки.",
                    progress = ClientUpdateProgress(
                        stage = ClientUpdateStage.READY,
                        downloadedBytes = release.sizeBytes,
                        totalBytes = release.sizeBytes,
                    ),
                )
                launchPendingUpdateInstaller()
            }.onFailure { error ->
                val updateException = error as? ClientUpdateException
                val event = updateException?.event ?: "download_failed"
                val code = updateException?.code ?: "UNEXPECTED"
                withContext(Dispatchers.IO) {
                    reportClientUpdateEvent(token, release, event, code)
                }
                clientUpdateState.value = clientUpdateState.value.copy(
                    downloading = false,
                    message = TunnelUiLogic.userFacingError(error.message.orEmpty()).ifBlank {
                        "Не удалось установить обновление"
                    },
                    progress = clientUpdateState.value.progress?.copy(stage = ClientUpdateStage.ERROR),
                )
            }
        }
    }

    private fun launchPendingUpdateInstaller() {
        val pending = pendingUpdateInstall ?: return
        val installer = ClientUpdateInstaller(this)
        // Without permission to install packages, the system settings screen is opened; its result
        // callback calls this method again if permission was granted.
        if (!installer.canRequestPackageInstalls()) {
            clientUpdateState.value = clientUpdateState.value.copy(
                message = "Разрешите TunFox устанавливать обновления, затем вернитесь в приложение."
            )
            unknownSourcesPermission.launch(installer.unknownSourcesIntent())
            return
        }
        clientUpdateState.value = clientUpdateState.value.copy(
            message = "Открываю установщик…",
            progress = ClientUpdateProgress(
                ClientUpdateStage.OPENING_INSTALLER,
                pending.first.sizeBytes,
                pending.first.sizeBytes
            )
        )
        // startActivity can throw if no installer handles the intent, so the call is wrapped and
        // the error is shown.
        runCatching { startActivity(installer.installIntent(pending.second)) }
            .onSuccess {
                val (release, _) = pending
                // Cleared only after the installer opened, so a failure leaves the APK ready for
                // another try.
                pendingUpdateInstall = null
                clientUpdateState.value = clientUpdateState.value.copy(
                    message = "Открыт системный установщик Android"
                )
                lifecycleScope.launch(Dispatchers.IO) {
                    // The install-prompted event is sent without waiting, and its failure is
                    // ignored.
                    runCatching {
                        executeControlApi(settings.token.trim()) {
                            clientUpdateEvent(release.releaseId, appVersionCode, "install_prompted")
                        }
                    }
                }
            }
            .onFailure { error ->
                clientUpdateState.value = clientUpdateState.value.copy(
                    message = error.message ?: "Android не открыл установщик",
                    progress = clientUpdateState.value.progress?.copy(stage = ClientUpdateStage.ERROR)
                )
            }
    }

    fun clientUpdateProgressMessage(progress: ClientUpdateProgress): String =
        when (progress.stage) {
            ClientUpdateStage.SELECTING_SOURCE -> "Выбираю источник обновления…"
            // Bytes are divided by 1,048,576 with integer division, so 5,242,880 of 20,971,520
            // bytes shows as 5 / 20 MiB next to the percentage.
            ClientUpdateStage.DOWNLOADING -> "Скачано ${progress.percent}% · ${progress.downloadedBytes / 1048576} / ${progress.totalBytes / 1048576} МиБ"
            ClientUpdateStage.VERIFYING_SHA256 -> "Проверка SHA-256…"
            ClientUpdateStage.VERIFYING_SIGNATURE -> "Проверка подписи…"
            ClientUpdateStage.READY -> "APK проверен и готов к установке"
            ClientUpdateStage.OPENING_INSTALLER -> "Открываю установщик…"
            ClientUpdateStage.ERROR -> "Ошибка обновления"
            ClientUpdateStage.IDLE -> ""
        }

    /** Reports a pending client update as installed once the running version has reached it. */
    private fun reportCompletedClientUpdateIfNeeded() {
        if (!distribution.selfUpdateEnabled) return
        val releaseId = clientUpdateStore.pendingReleaseId
        val versionCode = clientUpdateStore.pendingVersionCode
        // A zero or negative id or version code means nothing is pending. The report waits until
        // the running version reaches the pending one: pending 120 with running 121 reports,
        // running 119 waits.
        if (releaseId <= 0L || versionCode <= 0L || appVersionCode < versionCode) return

        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        lifecycleScope.launch(Dispatchers.IO) {
            val acknowledged = runCatching {
                executeControlApi(token) { clientUpdateEvent(releaseId, appVersionCode, "installed") }
            }.isSuccess
            // The pending marker is cleared only after the server accepts the event, so a failed
            // report is sent again on a later start.
            if (acknowledged) clientUpdateStore.clearPending()
        }
    }

    /** Retries pending node-policy and account refreshes, at most once every five seconds. */
    private fun refreshPendingAccessMetadata() {
        if (!accessRefreshEpoch.hasPendingRefresh()) return
        // Nothing new starts while either refresh job is running.
        if (nodePolicyJob?.isActive == true || quotaRefreshJob?.isActive == true) return

        val now = System.currentTimeMillis()
        // Example: an attempt at 10,000 ms blocks any retry before 15,000 ms.
        if (lastAccessMetadataAttemptAt != 0L && now - lastAccessMetadataAttemptAt < ACCESS_METADATA_RETRY_MS) return
        lastAccessMetadataAttemptAt = now

        if (accessRefreshEpoch.needsNodePolicyRefresh()) refreshNodePolicy(false)
        // The quota refresh is forced, so it skips its own five-second debounce.
        if (accessRefreshEpoch.needsAccountRefresh()) refreshMonthlyQuota(true)
    }

    /** Refreshes the visible account snapshot every ten seconds while the lifecycle scope is active. */
    private fun startAccountRefreshTicker() {
        if (accountRefreshTickerJob?.isActive == true) return
        // The first refresh runs immediately and then every ten seconds; onStop cancels the
        // ticker.
        accountRefreshTickerJob = lifecycleScope.launch {
            while (isActive) {
                refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)
                delay(ACCOUNT_REFRESH_INTERVAL_MS)
            }
        }
    }

    /** Refreshes node policy, account snapshot and monthly quota when the provisioning settings are valid. */
    private fun refreshForegroundDataNow() {
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return

        // Node policy, account and quota all start together; the account and quota requests get
        // one retry on failure.
        refreshNodePolicy(false)
        refreshVisibleAccountSnapshot(forceWhenTunnelActive = true, retryOnceOnFailure = true)
        refreshMonthlyQuota(force = false, retryOnceOnFailure = true)
    }

    private fun refreshVisibleAccountSnapshot(forceWhenTunnelActive: Boolean = false) {
        // This overload defaults to not forcing, unlike the two-argument one below.
        refreshVisibleAccountSnapshot(forceWhenTunnelActive, retryOnceOnFailure = false)
    }

    private fun refreshVisibleAccountSnapshot(
        forceWhenTunnelActive: Boolean = true,
        retryOnceOnFailure: Boolean,
    ) {
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        // Unforced refreshes are skipped while a tunnel is starting or running.
        if (!forceWhenTunnelActive && TunnelState.current().status in setOf(
                TunnelState.Status.CONNECTING,
                TunnelState.Status.CONNECTED,
            )
        ) return
        // An unforced request leaves an in-flight refresh alone; a forced one cancels it and
        // starts a fresh one.
        if (visibleAccountRefreshJob?.isActive == true) {
            if (!forceWhenTunnelActive) return
            visibleAccountRefreshJob?.cancel()
        }
        visibleAccountRefreshJob = lifecycleScope.launch {
            refreshVisibleAccountSnapshot(
                retryOnceOnFailure = retryOnceOnFailure,
                token = token,
            )
        }
    }

    private fun refreshMonthlyQuota(force: Boolean, retryOnceOnFailure: Boolean) {
        // The ticket is taken when the refresh is requested, before the throttle and job checks,
        // and travels with the request into refreshMonthlyQuotaTask.
        val refreshTicket = accessRefreshEpoch.currentTicket()
        val now = System.currentTimeMillis()
        // Unforced refreshes are throttled to one per five seconds.
        if (!force && now - lastQuotaRefreshAt < QUOTA_REFRESH_DEBOUNCE_MS) return
        // An in-flight refresh wins, even over a forced request, which is then dropped.
        if (quotaRefreshJob?.isActive == true) return
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        // The timestamp is set only when a job actually starts. For example, unforced calls at 0
        // and 3,000 ms launch once; a call at 5,000 ms passes again.
        lastQuotaRefreshAt = now
        quotaRefreshJob = lifecycleScope.launch {
            refreshMonthlyQuotaTask(
                retryOnceOnFailure = retryOnceOnFailure,
                token = token,
                force = force,
                refreshTicket = refreshTicket,
            )
        }
    }

    private fun refreshMonthlyQuota(force: Boolean) {
        refreshMonthlyQuota(force, retryOnceOnFailure = false)
    }

    private fun startTopUp(amountKopecks: Long, providerHint: String = "") {
        if (!distribution.externalPaymentsEnabled) return
        // An explicit provider hint wins; otherwise the account's default provider is used, and a
        // blank result means no online payment is available.
        val selectedProvider = providerHint.ifBlank { PaymentUiLogic.defaultProvider(TunnelState.current().account?.providers.orEmpty())?.id.orEmpty() }
        if (selectedProvider.isBlank()) {
            Toast.makeText(this, "Онлайн-оплата сейчас недоступна", Toast.LENGTH_LONG).show()
            return
        }
        val token = settings.token.trim()
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала дождитесь регистрации устройства", Toast.LENGTH_LONG).show()
            return
        }
        if (paymentCreateJob?.isActive == true) {
            Toast.makeText(this, "Платёж уже создаётся", Toast.LENGTH_SHORT).show()
            return
        }
        // A UUID without dashes gives a 32-character key; it is made once per tap and reused if
        // the call is retried through the relay.
        val idempotencyKey = UUID.randomUUID().toString().replace("-", "")
        paymentCreateJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                createPayment(token, amountKopecks, selectedProvider, idempotencyKey)
            }
            result.onSuccess { payment ->
                settings.pendingPaymentId = payment.paymentId
                settings.pendingPaymentProvider = payment.provider
                val confirmationUrl = payment.confirmationUrl.trim()
                // Only a confirmation link accepted for the service URL is opened; any other link
                // clears the pending payment and is not followed.
                if (ClientConfigValidator.isTrustedPaymentUrl(serviceUrl, confirmationUrl)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(confirmationUrl)))
                } else {
                    settings.clearPendingPayment()
                    Toast.makeText(this@MainActivity, "Сервер вернул небезопасную ссылку оплаты", Toast.LENGTH_LONG).show()
                }
            }
            result.onFailure { error ->
                Toast.makeText(this@MainActivity, error.message?.takeIf { it.isNotBlank() } ?: "Не удалось создать платёж", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun refreshPendingPayment() {
        val paymentId = settings.pendingPaymentId
        val provider = settings.pendingPaymentProvider
        val token = settings.token.trim()
        // Without a complete pending payment or valid access, only an unforced quota refresh runs.
        if (paymentId.isBlank() || provider.isBlank() || ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) {
            refreshMonthlyQuota(force = false)
            return
        }
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) {
                fetchPaymentStatusResult(token, provider, paymentId)
            }
            status.onSuccess { payment ->
                configMessageState.value = "Платёж: ${PaymentUiLogic.statusLabel(payment.status)}"
                // Final states end the tracking of the pending payment.
                if (payment.status.lowercase(Locale.ROOT) in setOf("succeeded", "paid", "canceled", "cancelled", "failed", "error")) {
                    settings.clearPendingPayment()
                }
            }
            status.onFailure {
                configMessageState.value = "Проверка платежа временно недоступна"
            }
            // The quota is refreshed with force after every poll, whether the status call
            // succeeded or not.
            refreshMonthlyQuota(force = true)
        }
    }

    fun createCabinetLoginCode() {
        if (!distribution.externalAccountPortalEnabled) return
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала настройте доступ", Toast.LENGTH_LONG).show()
            return
        }
        // The job guard and the shared busy flag both stop a second request.
        if (cabinetLoginCodeJob?.isActive == true) return
        if (accountActionBusyState.value) return
        accountActionBusyState.value = true
        configMessageState.value = "Создаю одноразовый код входа…"
        cabinetLoginCodeJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { createCabinetLoginCodeResult(token) }
                result
                    .onSuccess { login ->
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        // The clipboard service may be missing, in which case the code is only
                        // shown in the toast.
                        clipboard?.setPrimaryClip(ClipData.newPlainText("TunFox account code", login.code))
                        configMessageState.value = "Код создан и скопирован в буфер обмена."
                        Toast.makeText(
                            this@MainActivity,
                            "Код ${login.code} скопирован. Он одноразовый и действует ${login.expiresInSeconds / 60} мин.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    .onFailure {
                        configMessageState.value = "Не удалось создать одноразовый код. Можно повторить попытку."
                        Toast.makeText(this@MainActivity, "Не удалось создать одноразовый код", Toast.LENGTH_LONG).show()
                    }
            } finally {
                accountActionBusyState.value = false
            }
        }
    }

    fun openAccountDeletion() {
        // A null URL means none could be derived from the stored service URL, and the user gets a
        // toast.
        val url = ClientConfigValidator.accountDeletionUrl(settings.serviceUrl)
        if (url == null) {
            Toast.makeText(this, "Не удалось открыть страницу удаления аккаунта", Toast.LENGTH_LONG).show()
            return
        }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openCabinet() {
        if (!distribution.externalAccountPortalEnabled) return
        val token = settings.token.trim()
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        // A device without a token is registered first and the portal opens after that.
        if (token.isBlank()) {
            registerDeviceAndOpenCabinet(serviceUrl)
            return
        }
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала настройте доступ", Toast.LENGTH_LONG).show()
            return
        }
        openCabinetWithToken(serviceUrl, token)
    }

    private fun registerDeviceAndOpenCabinet(serviceUrl: String) {
        // Skipped while another registration or account action is running.
        if (startupRegistrationJob?.isActive == true) return
        if (accountActionBusyState.value) return
        startupRegistrationAttempted = true
        accountActionBusyState.value = true
        configMessageState.value = "Настраиваю устройство перед регистрацией…"
        startupRegistrationJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { requestDeviceRegistration(serviceUrl) }
                result
                    .onSuccess { registered ->
                        saveRegisteredDeviceAccess(
                            registered = registered,
                            successMessage = "Устройство готово. Открываю регистрацию аккаунта…",
                            seedFreeAccount = true,
                        )
                        // The URL returned by registration wins over the one passed in, unless it
                        // is blank.
                        openCabinetWithToken(registered.serviceUrl.ifBlank { serviceUrl }, registered.vpnToken)
                    }
                    .onFailure { error ->
                        startupRegistrationAttempted = false
                        val reason = error.message?.trim().orEmpty().ifBlank { "ошибка сети" }
                        configMessageState.value = "Не удалось настроить устройство: $reason"
                        Toast.makeText(
                            this@MainActivity,
                            "Не удалось подготовить устройство для регистрации",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
            } finally {
                accountActionBusyState.value = false
            }
        }
    }

    private fun openCabinetWithToken(serviceUrl: String, token: String) {
        lifecycleScope.launch {
            // A fresh account is fetched because the portal link comes from it; the account is
            // also cached on the way.
            val account = withContext(Dispatchers.IO) { openCabinetAccountResult(token) }
            account.onSuccess { fresh ->
                settings.cacheAccount(fresh)
                TunnelState.updateAccount(fresh)
                val link = fresh.cabinetURL.trim()
                // Only a link accepted for this service URL is opened.
                if (ClientConfigValidator.isTrustedCabinetUrl(serviceUrl, link)) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    Toast.makeText(this@MainActivity, "Сервер вернул некорректную ссылку личного кабинета", Toast.LENGTH_LONG).show()
                }
            }
            account.onFailure {
                Toast.makeText(this@MainActivity, "Не удалось получить свежую ссылку личного кабинета", Toast.LENGTH_LONG).show()
            }
        }
    }

    internal fun openTopUp() {
        if (!distribution.externalPaymentsEnabled) return
        val token = settings.token.trim()
        val serviceUrl = settings.serviceUrl.trim().trimEnd('/')
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала дождитесь регистрации устройства", Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            // A fresh account is fetched so the dialog lists the providers available now.
            val account = withContext(Dispatchers.IO) { openTopUpAccountResult(token) }
            account.onSuccess { fresh ->
                settings.cacheAccount(fresh)
                TunnelState.updateAccount(fresh)
                showTopUpAmountDialog(fresh)
            }
            account.onFailure {
                Toast.makeText(this@MainActivity, "Не удалось получить способы оплаты", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showTopUpAmountDialog(account: AccountSnapshot) {
        val provider = PaymentUiLogic.defaultProvider(account.providers)
        if (provider == null) {
            Toast.makeText(this, "Онлайн-оплата сейчас недоступна", Toast.LENGTH_LONG).show()
            return
        }
        val presets = PaymentUiLogic.PRESET_RUBLES
        // The labels are the preset ruble amounts plus a custom-amount entry at index
        // presets.size. Choosing a preset multiplies it by 100 to get kopecks, so 500 becomes
        // 50,000.
        val labels = presets.map { "$it ₽" }.toMutableList().also { it.add("Другая сумма…") }
        AlertDialog.Builder(this)
            .setTitle("Пополнить баланс")
            .setItems(labels.toTypedArray()) { _, which ->
                // Presets are in rubles; the last item opens the custom amount dialog.
                if (which < presets.size) startTopUp(presets[which] * 100L, provider.id)
                else showCustomTopUpDialog(provider.id)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showCustomTopUpDialog(provider: String) {
        val input = EditText(this).apply {
            // Decimal digits are allowed so amounts with kopecks can be typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "Например, 350"
            setSingleLine(true)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Своя сумма, ₽")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Продолжить", null)
            .create()
        // The click listener is replaced so an invalid amount keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // A null result means the text is not an accepted amount; the error text states
                // the accepted range and precision.
                val amount = PaymentUiLogic.amountKopecks(input.text?.toString().orEmpty())
                if (amount == null) {
                    input.error = "От 10 до 100000 ₽, максимум 2 знака после запятой"
                } else {
                    dialog.dismiss()
                    startTopUp(amount, provider)
                }
            }
        }
        dialog.show()
    }

    private fun resetAdminBillingForTokenChange(oldToken: String, newToken: String) {
        // Both tokens are trimmed before comparing, so whitespace alone doesn't reset admin state.
        if (oldToken.trim() == newToken.trim()) return
        adminStatsAllowedState.value = false
        adminBillingState.value = null
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Only Android 13 and later need the runtime notification permission; older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    internal fun clearLogs() = TunnelState.clearEvents()

    private fun physicalNetworkDiagnosticSummary(): String {
        val manager = getSystemService(ConnectivityManager::class.java)!!
        // No active network, no capabilities or no internet capability all give "unavailable".
        val network = manager.activeNetwork ?: return "unavailable"
        val capabilities = manager.getNetworkCapabilities(network) ?: return "unavailable"
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "unavailable"
        // Wi-Fi is checked before the others, so a network with both Wi-Fi and VPN transports is
        // reported as Wi-Fi with via_vpn=yes.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "yes" else "no"
        val viaVpn = if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "yes" else "no"
        return "$transport, validated=$validated, via_vpn=$viaVpn"
    }

    internal fun copyDiagnostics() {
        val snapshot = TunnelState.current()
        val events = TunnelState.events()
        val account = snapshot.account
        val policy = nodePolicyState.value
        // The active node's name is taken from the cached policy; without a match the raw id is
        // shown, or a dash when the id is blank.
        val activeNode = policy?.nodes?.firstOrNull { it.id == snapshot.activeNodeId }
        // The SSID is read only when permission and location allow it; otherwise the summary says
        // unknown.
        val trustedWifiSsid = if (trustedWifiSsidAccessReady()) {
            trustedWifiSsidReader.currentSsid()
        } else {
            null
        }
        val diagnostics = TunnelUiLogic.diagnosticsText(
            appVersion = appVersion,
            serviceUrl = serviceUrlState.value,
            functionUrl = functionUrlState.value,
            snapshot = snapshot,
            networkStatus = networkAccessState.value.message,
            autoModeSummary = "",
            deviceSummary = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            connectionModeSummary = settings.connectionMode.name,
            nodeSummary = activeNode?.let { "${it.name} (${it.id})" } ?: snapshot.activeNodeId.ifBlank { "—" },
            accountSummary = account?.let { "plan=${it.billingPlanLabel()}, balance=${it.balanceText()}, direct_remaining=${
                copyDiagnosticsRemainingText(it.direct.remainingBytes, it.direct.enabled, it.walletRequiredForDirect)
            }" } ?: "нет данных",
            trustedWifiSummary = "enabled=${if (settings.trustedWifiEnabled) "yes" else "no"}, saved=${settings.trustedWifiSsids.size}, current=${trustedWifiSsid ?: "unknown"}, paused=${snapshot.trustedWifiPausedSsid.ifBlank { "no" }}",
            physicalNetworkSummary = physicalNetworkDiagnosticSummary(),
            exclusionSummary = "requested=${snapshot.appExclusions.requested}, applied=${snapshot.appExclusions.applied}, unavailable=${snapshot.appExclusions.unavailable}, lockdown=${if (snapshot.appExclusions.bypassBlockedByLockdown) "yes" else "no"}",
            recoverySummary = "recovery_events=${events.count { it.source == "RECOVERY" }}, policy_events=${events.count { it.source == "POLICY" }}",
            updateSummary = clientUpdateState.value.let { status ->
                status.release?.let { "available=${it.versionName}, mandatory=${if (it.mandatory) "yes" else "no"}, installing=${if (status.downloading) "yes" else "no"}" } ?: "none"
            },
            events = events
        )
        getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("Tunnelia diagnostics", diagnostics))
        Toast.makeText(this, "Диагностика скопирована", Toast.LENGTH_SHORT).show()
    }

    // Remaining direct traffic; when none is known and direct is paid from the wallet, shows the balance label.
    private fun copyDiagnosticsRemainingText(
        remainingBytes: Long?,
        directEnabled: Boolean,
        walletRequiredForDirect: Boolean
    ): String {
        // Example: 0 remaining with direct enabled and paid from the wallet shows the wallet
        // label; 0 remaining otherwise shows formatted zero bytes; null without wallet billing
        // shows a dash.
        return when {
            remainingBytes != null && remainingBytes > 0L -> TunnelTraffic.formatBytes(remainingBytes)
            walletRequiredForDirect && directEnabled -> "по балансу"
            remainingBytes != null -> TunnelTraffic.formatBytes(remainingBytes)
            else -> "—"
        }
    }

    private fun requestVpnStart(forceTrustedWifi: Boolean = false) {
        // Invalid access clears the desired-on flag and puts the tunnel into ERROR.
        val configError = ClientConfigValidator.validateProvisioning(settings.serviceUrl, settings.token)
        if (configError != null) {
            settings.vpnDesiredEnabled = false
            TunnelState.update(TunnelState.Status.ERROR, configError)
            return
        }
        val disclosurePrefs = getSharedPreferences("vpn_disclosure", MODE_PRIVATE)
        // The disclosure is shown until it is accepted once; the flag is stored in its own
        // preferences file.
        if (!disclosurePrefs.getBoolean("vpn_disclosure_accepted_v1", false)) {
            AlertDialog.Builder(this)
                .setTitle("Как Tunnelia использует VPN")
                .setMessage(
                    "Tunnelia направляет сетевой трафик через выбранный VPN-сервер. " +
                        "Для подключения, учёта трафика, защиты аккаунта и диагностики сервис обрабатывает технические сведения: IP-адрес, данные об устройстве, время и объём соединений, выбранный сервер и ошибки. " +
                        "Эти сведения передаются инфраструктуре Tunnelia. Приложения и сайты в исключениях работают вне VPN.\n\n" +
                        "Подробности: https://vpn-provider.example/privacy"
                )
                .setPositiveButton("Согласен, продолжить") { _, _ ->
                    disclosurePrefs.edit().putBoolean("vpn_disclosure_accepted_v1", true).apply()
                    // After acceptance the method runs again, now past the disclosure check, with
                    // the same trusted Wi-Fi flag.
                    requestVpnStart(forceTrustedWifi)
                }
                .setNegativeButton("Отмена") { _, _ ->
                    settings.vpnDesiredEnabled = false
                    TunnelState.update(TunnelState.Status.DISCONNECTED, "Подключение отменено")
                }
                .setNeutralButton("Политика") { _, _ ->
                    settings.vpnDesiredEnabled = false
                    TunnelState.update(TunnelState.Status.DISCONNECTED, "Ожидаю согласия на VPN")
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/privacy")))
                }
                .setOnCancelListener {
                    settings.vpnDesiredEnabled = false
                    TunnelState.update(TunnelState.Status.DISCONNECTED, "Подключение отменено")
                }
                .show()
            return
        }
        // prepare returns an intent when the user has not yet allowed this app as a VPN; null
        // means permission is already held and the service can start at once.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // These flags tell the consent callback to start, and whether to force past trusted
            // Wi-Fi.
            pendingStart = true
            pendingForceTrustedWifiStart = forceTrustedWifi
            vpnPermission.launch(prepareIntent)
        } else {
            startVpnService(forceTrustedWifi)
        }
    }

    private fun startVpnService(forceTrustedWifi: Boolean = false) {
        val intent = Intent(this, CpsVpnService::class.java).setAction(
            if (forceTrustedWifi) CpsVpnService.ACTION_FORCE_START_TRUSTED_WIFI else CpsVpnService.ACTION_START
        )
        // Started as a foreground service; the forced action is used when the user confirmed a
        // connect on trusted Wi-Fi.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopVpnService() {
        startService(Intent(this, CpsVpnService::class.java).setAction(CpsVpnService.ACTION_STOP))
    }

    private fun refreshAdminBilling(force: Boolean) {
        val token = settings.token.trim()
        // Runs only for accounts allowed to see admin stats and with valid access.
        if (!adminStatsAllowedState.value || ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        // The refresh policy decides from the cached snapshot's age whether a fetch is due, unless
        // it is forced.
        if (!AdminBillingRefreshPolicy.shouldRefresh(adminBillingState.value, System.currentTimeMillis(), force)) return
        lifecycleScope.launch {
            // Failures are ignored and leave the cached billing shown.
            withContext(Dispatchers.IO) { fetchAdminBilling(token) }.onSuccess {
                settings.cacheAdminBilling(it)
                adminBillingState.value = it
            }
        }
    }

    internal fun fetchAdminBilling(token: String): Result<AdminBillingSnapshot> =
        runCatching { executeControlApi(token) { adminBilling() } }

    // Screen callbacks that have no function of their own elsewhere.
    private fun copyUserDomains() = copyToClipboard("TunFox domains", userDomainExclusionsState.value.joinToString("\n") { it.domain })

    private fun copyUserPrefixes() = copyToClipboard("TunFox IP prefixes", userIpPrefixExclusionsState.value.joinToString("\n"))

    private fun copyToClipboard(label: String, text: String) {
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
    }

    private fun saveServiceUrl(serviceUrl: String) {
        // The current token is reused with the new URL; a returned error is shown as the message.
        applyAccess(serviceUrl, settings.token)?.let { configMessageState.value = it }
    }

    private fun selectPlan() = openTopUp()

    private fun refreshPlans() = refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)

    private fun manageExternalSubscription() = openCabinet()

    private fun setAppsInTunnel(packageName: String, excluded: Boolean) {
        // Only the on-screen selection changes; saveExclusions stores it.
        appExclusionsState.value = if (excluded) appExclusionsState.value + packageName else appExclusionsState.value - packageName
    }

    private fun resetApps() {
        // Clears the selection on screen only; nothing is stored until exclusions are saved.
        appExclusionsState.value = emptySet()
    }

    /** Stores the site list with the domain added and tells the service; returns why it was refused, or null. */
    private suspend fun addUserDomainExclusion(domain: String): String? {
        // Normalization happens first, so the duplicate check compares normalized forms.
        val normalized = DomainExclusionPolicy.normalizeUserDomain(domain) ?: return "Некорректный домен"
        if (userDomainExclusionsState.value.any { it.domain == normalized }) return "Этот сайт уже в исключениях"
        val store = UserDomainExclusionStore(this)
        store.save(userDomainExclusionsState.value + UserDomainExclusion(normalized))
        // The store is read again, so state holds what the store actually kept.
        userDomainExclusionsState.value = store.selected()
        // Only a VPN that is meant to be on gets the domain-policy refresh.
        if (settings.vpnDesiredEnabled) startService(Intent(this, CpsVpnService::class.java).setAction(CpsVpnService.ACTION_REFRESH_DOMAIN_POLICY))
        return null
    }

    /**
     * With NONE, a granted permission only refreshes the current SSID.
     */
    private fun requestWifiPermissions() = requestTrustedWifiPermission(TrustedWifiPermissionAction.NONE)

    private fun openAppSettings() {
        // Opens this app's system details page, where the user can change permissions.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    companion object {
        private const val QUOTA_REFRESH_DEBOUNCE_MS = 5_000L
        private const val ACCESS_METADATA_RETRY_MS = 5_000L
        /**
         * Ten seconds between account refreshes while the activity is started.
         */
        private const val ACCOUNT_REFRESH_INTERVAL_MS = 10_000L
        internal const val FOREGROUND_REFRESH_RETRY_MS = 2_000L
    
        private const val DEFAULT_SERVICE_URL = "https://api.vpn-service.example"
    
        /**
         * One hour, 3,600,000 ms, used both for the ticker delay and for the store's interval
         * check.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 60L * 60L * 1_000L
    
    }
}
