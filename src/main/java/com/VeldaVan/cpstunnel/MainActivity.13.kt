package com.VeldaVan.cpstunnel

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.updates.ClientUpdateInstaller
import com.VeldaVan.cpstunnel.updates.ClientUpdateProgress
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.updates.ClientUpdateStage
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var quotaRefreshJob: Job? = null
    private var accountRefreshTickerJob: Job? = null
    private var nodePolicyJob: Job? = null
    private var lastAccessMetadataAttemptAt: Long = 0L
    private lateinit var distribution: DistributionCapabilities

    private lateinit var settings: TunnelSettingsRepository
    private lateinit var clientUpdateStore: ClientUpdateStore
    private lateinit var clientUpdateState: MutableState<ClientUpdateStatus>
    private lateinit var unknownSourcesPermission: ActivityResultLauncher<Intent>
    private var pendingUpdateInstall: Pair<ClientUpdateRelease, File>? = null
    private var appVersionCode: Long = 0L

    private lateinit var accessRefreshEpoch: AccessRefreshEpoch

    private fun launchPendingUpdateInstaller() {
        val pending = pendingUpdateInstall ?: return
        val installer = ClientUpdateInstaller(this)
        // Without install permission, the pending pair stays set and the system settings screen is
        // opened, so a later call can retry the install.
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
        // startActivity can throw when no activity handles the intent. On failure the pending
        // install is kept and any shown progress is marked ERROR.
        runCatching { startActivity(installer.installIntent(pending.second)) }
            .onSuccess {
                // The release is read before the pending pair is cleared, for the background
                // report.
                val (release, _) = pending
                pendingUpdateInstall = null
                clientUpdateState.value = clientUpdateState.value.copy(
                    message = "Открыт системный установщик Android"
                )
                // This report is fire-and-forget, and its failures are ignored.
                lifecycleScope.launch(Dispatchers.IO) {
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
            // Integer division by 1048576 bytes per MiB truncates, so 5_500_000 bytes shows as 5.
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
        // Non-positive ids mean nothing is pending. The report waits until the running version
        // reaches the pending one, for example pending 42 and running 41 is skipped.
        if (releaseId <= 0L || versionCode <= 0L || appVersionCode < versionCode) return

        val token = settings.token.trim()
        // A non-null validation result means the settings are unusable.
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        lifecycleScope.launch(Dispatchers.IO) {
            val acknowledged = runCatching {
                executeControlApi(token) { clientUpdateEvent(releaseId, appVersionCode, "installed") }
            }.isSuccess
            // The pending release is cleared only after the server acknowledges it, so a failed
            // report is sent again on the next call.
            if (acknowledged) clientUpdateStore.clearPending()
        }
    }

    /** Retries pending node-policy and account refreshes, at most once every five seconds. */
    private fun refreshPendingAccessMetadata() {
        if (!accessRefreshEpoch.hasPendingRefresh()) return
        // Skipped while either refresh is still running, so requests never overlap.
        if (nodePolicyJob?.isActive == true || quotaRefreshJob?.isActive == true) return

        val now = System.currentTimeMillis()
        // Zero means no attempt has been made yet, so the first call always proceeds. The time is
        // recorded before refreshing, so failed attempts are also throttled.
        if (lastAccessMetadataAttemptAt != 0L && now - lastAccessMetadataAttemptAt < 5_000L) return
        lastAccessMetadataAttemptAt = now

        if (accessRefreshEpoch.needsNodePolicyRefresh()) refreshNodePolicy(false)
        if (accessRefreshEpoch.needsAccountRefresh()) refreshMonthlyQuota(true)
    }

    /** Refreshes the visible account snapshot every ten seconds while the lifecycle scope is active. */
    private fun startAccountRefreshTicker() {
        // This prevents a second ticker from running alongside the first.
        if (accountRefreshTickerJob?.isActive == true) return
        accountRefreshTickerJob = lifecycleScope.launch {
            // The refresh runs before the delay, so the first refresh happens immediately.
            while (isActive) {
                refreshVisibleAccountSnapshot(forceWhenTunnelActive = true)
                delay(10_000L)
            }
        }
    }

    /** Refreshes node policy, account snapshot and monthly quota when the provisioning settings are valid. */
    private fun refreshForegroundDataNow() {
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return

        refreshNodePolicy(false)
        refreshVisibleAccountSnapshot(forceWhenTunnelActive = true, retryOnceOnFailure = true)
        refreshMonthlyQuota(force = false, retryOnceOnFailure = true)
    }

    private fun refreshVisibleAccountSnapshot(forceWhenTunnelActive: Boolean = false) {
        refreshVisibleAccountSnapshot(forceWhenTunnelActive, retryOnceOnFailure = false)
    }

    companion object
}
