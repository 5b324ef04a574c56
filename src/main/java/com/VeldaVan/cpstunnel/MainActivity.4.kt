package com.VeldaVan.cpstunnel

import android.app.AlertDialog
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.device.DeviceLinkApprovalParser
import com.VeldaVan.cpstunnel.diagnostics.ClientDiagnosticReporter
import com.VeldaVan.cpstunnel.diagnostics.ProcessExitDiagnostics
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    lateinit var settings: TunnelSettingsRepository
    private var paymentCreateJob: Job? = null
    private var startupRegistrationJob: Job? = null
    private var cabinetLoginCodeJob: Job? = null
    private var deviceLinkApprovalJob: Job? = null
    private var clientInstallJob: Job? = null
    private var clientUpdateJob: Job? = null
    private var clientUpdateTickerJob: Job? = null
    private var quotaRefreshJob: Job? = null
    private var provisioningJob: Job? = null
    private var accountRefreshTickerJob: Job? = null
    private var visibleAccountRefreshJob: Job? = null
    private lateinit var qrScanner: ActivityResultLauncher<ScanOptions>
    private lateinit var qrImagePicker: ActivityResultLauncher<PickVisualMediaRequest>
    private val networkAccessState = mutableStateOf(NetworkAccessState.current())
    private lateinit var networkStateListener: (NetworkAccessState.Snapshot) -> Unit
    private lateinit var stateListener: (TunnelState.Snapshot) -> Unit
    private val launchableAppsState = mutableStateOf<List<LaunchableApp>>(emptyList())

    companion object

    // A fresh install has never been updated since it was first installed.
    private fun isFreshInstall(): Boolean =
        runCatching {
            // If the package lookup throws, runCatching turns the failure into false, so the
            // install is not treated as fresh.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.firstInstallTime == packageInfo.lastUpdateTime
        }.getOrDefault(false)

    private fun loadStartupDiagnosticsAsync() {
        lifecycleScope.launch(Dispatchers.IO) {
            val reporter = ClientDiagnosticReporter(this@MainActivity)
            val store = VpnConfigStore(this@MainActivity)
            // Exactly one upload path runs. A recorded previous exit is reported, otherwise
            // pending reports are flushed.
            val previousExit = ProcessExitDiagnostics.recordPreviousExit(this@MainActivity)
            if (previousExit != null) {
                reporter.reportPreviousExit(store, previousExit)
            } else {
                reporter.flush(store)
            }
        }
    }

    private fun loadLaunchableAppsAsync() {
        lifecycleScope.launch {
            val apps = withContext(Dispatchers.IO) {
                loadLaunchableApps(this@MainActivity)
            }
            // The app list loads on the IO dispatcher, and the state is assigned back on the
            // launching scope's dispatcher.
            launchableAppsState.value = apps
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of the activity intent see the newest link, not the one that first launched
        // the activity.
        setIntent(intent)
        // Only cpstunnel links, in any letter case, are handled. An intent without data is
        // ignored.
        intent.dataString
            ?.takeIf { it.startsWith("cpstunnel://", ignoreCase = true) }
            ?.let(::handleCpsLink)
    }

    override fun onStart() {
        super.onStart()
        trustedWifiSsidReader.start()
        syncSettingsState()
        refreshCurrentWifiSsid()
        if (settings.trustedWifiEnabled && settings.vpnDesiredEnabled) {
            notifyTrustedWifiSettingsChanged()
        }
        // If no tunnel is connecting or connected, the network access state is reset. The Compose
        // state is then copied from it so the UI does not keep a stale value.
        if (TunnelState.current().status !in setOf(TunnelState.Status.CONNECTING, TunnelState.Status.CONNECTED)) {
            NetworkAccessState.markInactive()
            networkAccessState.value = NetworkAccessState.current()
        }
        // Listeners added here are removed in onStop, so each visible period registers them
        // exactly once.
        TunnelState.addListener(stateListener)
        NetworkAccessState.addListener(networkStateListener)
        // Only one branch runs per start. Without a token the device registers first. Without a
        // bound stable identity, that identity is refreshed first. Only then does the full
        // account, provisioning and update refresh run.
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
            // A pending payment is polled only when both its id and its provider are stored.
            if (settings.pendingPaymentId.isNotBlank() && settings.pendingPaymentProvider.isNotBlank()) refreshPendingPayment()
        }
    }

    override fun onStop() {
        trustedWifiSsidReader.stop()
        // Only the tickers and the visible refresh stop with visibility. They are nulled so the
        // next onStart starts fresh ones. One-shot jobs keep running until onDestroy.
        accountRefreshTickerJob?.cancel(); accountRefreshTickerJob = null
        visibleAccountRefreshJob?.cancel(); visibleAccountRefreshJob = null
        clientUpdateTickerJob?.cancel(); clientUpdateTickerJob = null
        TunnelState.removeListener(stateListener)
        NetworkAccessState.removeListener(networkStateListener)
        super.onStop()
    }

    override fun onDestroy() {
        startupRegistrationJob?.cancel(); cabinetLoginCodeJob?.cancel(); deviceLinkApprovalJob?.cancel(); paymentCreateJob?.cancel()
        provisioningJob?.cancel(); quotaRefreshJob?.cancel(); accountRefreshTickerJob?.cancel(); visibleAccountRefreshJob?.cancel()
        clientUpdateJob?.cancel(); clientUpdateTickerJob?.cancel(); clientInstallJob?.cancel()
        super.onDestroy()
    }

    internal fun scanQr() {
        // Access settings can change only in the tunnel states that TunnelUiLogic allows.
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем можно изменить настройки доступа."
            return
        }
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
        when {
            // Prefixes are tested on the trimmed text, but the untrimmed raw string is passed on.
            // Any other input, including non-cpstunnel text, falls through to importBootstrap.
            raw.trim().startsWith("cpstunnel://device-link", ignoreCase = true) -> confirmDeviceLink(raw)
            raw.trim().startsWith("cpstunnel://pair", ignoreCase = true) -> pairDevice(raw)
            else -> importBootstrap(raw)
        }
    }

    private fun confirmDeviceLink(raw: String) {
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
                // A parse error shows its own message, or a generic text when it has none.
                configMessageState.value = it.message ?: "Не удалось прочитать QR привязки компьютера"
            }
    }
}
