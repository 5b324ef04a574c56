package com.VeldaVan.cpstunnel

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.DistributionPolicy
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.network.MobileAccessMode
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.network.NodeLatencyProber
import com.VeldaVan.cpstunnel.network.TrustedWifiSsidReader
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.ProvisioningRepository
import com.VeldaVan.cpstunnel.ui.TunnelViewModel
import com.VeldaVan.cpstunnel.updates.ClientUpdateInstaller
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ComponentActivity() {
    private val viewModel: TunnelViewModel by viewModels()

    private lateinit var settings: TunnelSettingsRepository
    private var appVersion: String = ""
    private var appVersionCode: Long = 0L
    private val distribution = DistributionPolicy.forChannel("site")
    private val tunnelSnapshot = mutableStateOf(TunnelState.current())
    private val serviceUrlState = mutableStateOf("https://api.service.example")
    private val functionUrlState = mutableStateOf("")
    private val tokenState = mutableStateOf("")
    private val showTrafficNotificationState = mutableStateOf(true)
    private val networkAccessState = mutableStateOf(NetworkAccessState.current())
    private val networkMonitorEnabledState = mutableStateOf(false)
    private val connectionModeState = mutableStateOf(ConnectionMode.AUTO)
    private val nodePolicyState = mutableStateOf<NodePolicy?>(null)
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
    private var pendingTrustedWifiPermissionAction: TrustedWifiPermissionAction = TrustedWifiPermissionAction.NONE
    private val trustedWifiForceConfirmState = mutableStateOf(false)
    private val onboardingCompletedState = mutableStateOf(true)
    /**
     * Default of 30 seconds until settings are loaded.
     */
    private val networkConfirmSecondsState = mutableStateOf(30)
    private val adminStatsAllowedState = mutableStateOf(false)
    private val adminBillingState = mutableStateOf<AdminBillingSnapshot?>(null)
    private val clientUpdateState = mutableStateOf(ClientUpdateStatus())
    private val showClientUpdateConnectPrompt = mutableStateOf(false)
    private var pendingUpdateInstall: Pair<ClientUpdateRelease, File>? = null
    private val accountActionBusyState = mutableStateOf(false)
    private val accessRefreshEpoch = AccessRefreshEpoch()
    private var lastAccessMetadataAttemptAt: Long = 0L
    private var lastQuotaRefreshAt: Long = 0L
    /**
     * Lazy, so applicationContext is read only on first use. Property initializers run before the
     * activity is attached to a context.
     */
    private val nodeLatencyProber by lazy {
        NodeLatencyProber(applicationContext)
    }
    private val trustedWifiSsidReader by lazy {
        TrustedWifiSsidReader(applicationContext) { ssid ->
            currentWifiSsidState.value = ssid
        }
    }
    private var quotaRefreshJob: Job? = null

    private var pendingStart = false
    private var pendingForceTrustedWifiStart = false
    private var pendingReconnect = false
    private var pendingConnectUiFeedback = false
    private var provisioningJob: Job? = null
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
    private var clientUpdateStore: ClientUpdateStore? = null
    private var trustedWifiForceConfirmJob: Job? = null
    /**
     * The pending flags are read and cleared before the result is acted on, so a second or stray
     * result cannot start the service twice. On denial the desired-enabled setting is turned off
     * so the tunnel is not started again without a new request.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (!pendingStart) return@registerForActivityResult
        pendingStart = false
        // Captured before the reset below, because startVpnService needs the value the request was
        // made with.
        val forceTrustedWifi = pendingForceTrustedWifiStart
        pendingForceTrustedWifiStart = false
        if (result.resultCode == RESULT_OK) {
            startVpnService(forceTrustedWifi)
        } else {
            settings.setVpnDesiredEnabled(false)
            TunnelState.update(TunnelState.Status.ERROR, "Android не выдал разрешение VPN")
        }
    }

    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            // The denial is saved in settings and mirrored in state, so the toggle shows
            // notifications as off.
            settings.setNetworkModeNotifications(false)
            networkModeNotificationsState.value = false
            configMessageState.value = "Уведомления отключены Android. Автоматический контроль подключения продолжит работать без уведомлений."
        }
    }

    private val trustedWifiPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val action = pendingTrustedWifiPermissionAction
            pendingTrustedWifiPermissionAction = TrustedWifiPermissionAction.NONE
            // Also counts as granted when the permission is already held, even if the grants map
            // does not report it as granted.
            val granted = grants[android.Manifest.permission.ACCESS_FINE_LOCATION] == true || hasTrustedWifiPermission()
            if (!granted) {
                configMessageState.value =
                    "Для определения имени Wi-Fi Android требует точный доступ к местоположению. Доверенные Wi-Fi не включены."
                return@registerForActivityResult
            }
            // The SSID is refreshed first so that ENABLE and ADD_CURRENT act on the network the
            // device is on now.
            refreshCurrentWifiSsid()
            when (action) {
                TrustedWifiPermissionAction.ENABLE -> applyTrustedWifiEnabled(true)
                TrustedWifiPermissionAction.ADD_CURRENT -> addCurrentTrustedWifiInternal()
                TrustedWifiPermissionAction.NONE -> Unit
            }
        }

    private val unknownSourcesPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is not used. Whether installs are allowed is checked again through
            // the installer, and the install only continues if one is still pending.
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
                scanPickedQrImage(uri)
            }
        }

    private val stateListener: (TunnelState.Snapshot) -> Unit = { snapshot ->
        runOnUiThread {
            tunnelSnapshot.value = snapshot
            // Reconnecting waits for the old tunnel to report DISCONNECTED. The flag is cleared
            // first, so a later DISCONNECTED does not start another reconnect.
            if (snapshot.status == TunnelState.Status.DISCONNECTED && pendingReconnect) {
                pendingReconnect = false
                connectTunnel(reconnecting = true)
            }
            if (snapshot.status == TunnelState.Status.CONNECTED) {
                refreshPendingAccessMetadata()
                // The mode is read from the current network state, not from this tunnel snapshot.
                if (NetworkAccessState.current().stableMode == MobileAccessMode.WHITELIST_ONLY) {
                    refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)
                }
            }
        }
    }

    private val networkStateListener: (NetworkAccessState.Snapshot) -> Unit = { snapshot ->
        runOnUiThread {
            networkAccessState.value = snapshot
            syncSettingsState()
            // In OPEN_INTERNET mode only the pending metadata is refreshed, and the account
            // snapshot refresh below is skipped.
            if (snapshot.stableMode == MobileAccessMode.OPEN_INTERNET) {
                refreshPendingAccessMetadata()
                return@runOnUiThread
            }
            if (snapshot.stableMode == MobileAccessMode.WHITELIST_ONLY) {
                // In WHITELIST_ONLY mode the account is refreshed only while the tunnel is
                // CONNECTED.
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

    companion object {
        /**
         * Values are in milliseconds. For example, 5_000 is 5 s between quota refreshes, and
         * 10_000 is a 10 s account refresh interval.
         */
        private const val QUOTA_REFRESH_DEBOUNCE_MS = 5_000L
        private const val ACCESS_METADATA_RETRY_MS = 5_000L
        private const val ACCOUNT_REFRESH_INTERVAL_MS = 10_000L
        private const val FOREGROUND_REFRESH_RETRY_MS = 2_000L
    }

    /**
     * Read through the view model on every access, so the message outlives activity recreation.
     */
    private val configMessageState
        get() = viewModel.configMessage

    private val provisioning
        get() = viewModel.provisioning

}
