package com.VeldaVan.cpstunnel

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.network.ControlApiRoutePolicy
import com.VeldaVan.cpstunnel.transport.OkHttpFunctionsClient
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.updates.ClientUpdateException
import com.VeldaVan.cpstunnel.updates.ClientUpdateProgress
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.updates.ClientUpdateStage
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.TunnelState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * 60 × 60 × 1,000 = 3,600,000 ms, so one hour between unforced checks.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 60L * 60L * 1_000L
    }

    private lateinit var settings: TunnelSettingsRepository
    private lateinit var clientUpdateStore: ClientUpdateStore
    private val distribution = DistributionCapabilities.forPackage(BuildConfig.APPLICATION_ID)

    private val clientUpdateState = mutableStateOf(ClientUpdateStatus())

    private var clientUpdateJob: Job? = null
    private var clientInstallJob: Job? = null

    private var pendingUpdateInstall: Pair<ClientUpdateRelease, File>? = null

    private fun <T> executeControlApi(
        token: String,
        onAdminStatsCapability: (Boolean) -> Unit = {},
        preferRelay: Boolean,
        block: (OkHttpFunctionsClient) -> T,
    ): T {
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
        // Throws IllegalStateException with the validator's message when the URL or token is not
        // usable.
        check(provisioningError == null) { provisioningError.orEmpty() }
        settings.cachedFunctionsFor(settings.serviceUrl)
        return run {
            try {
                directClient(token, onAdminStatsCapability).use(block)
            } catch (error: Throwable) {
                if (!ControlApiRoutePolicy.shouldFallback(error)) throw error
                throw error
            }
        }
    }

    private fun checkClientUpdate(force: Boolean) {
        if (!distribution.selfUpdateEnabled) return
        // Only one update operation runs at a time; an install in progress also blocks new checks.
        if (clientUpdateJob?.isActive == true || clientInstallJob?.isActive == true) {
            return
        }
        // The trimmed token is both validated and sent, so stray whitespace never reaches the
        // request.
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) return
        val now = System.currentTimeMillis()
        // A forced check ignores the interval. The last-check time is stored only on success, so a
        // failed check is retried on the next call.
        if (!force && !clientUpdateStore.shouldCheck(now, UPDATE_CHECK_INTERVAL_MS)) return
        clientUpdateState.value = clientUpdateState.value.copy(
            checking = true,
            message = if (force) "Проверяю обновление…" else clientUpdateState.value.message,
        )
        clientUpdateJob = lifecycleScope.launch {
            // Network work runs on IO, and the state updates after it run back on the lifecycle
            // scope.
            val result = withContext(Dispatchers.IO) { checkClientUpdateResult(this@MainActivity, token) }
            // An install started while this check was running owns the state now, so the check
            // result is dropped and cannot overwrite download progress or move the last-check
            // time.
            if (clientInstallJob?.isActive == true) return@launch
            result.onSuccess { release ->
                clientUpdateStore.setLastCheckAtMillis(System.currentTimeMillis())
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
        TunnelState.recordDiagnostic("UPDATE", "install/update callback invoked")
        if (clientInstallJob?.isActive == true) return
        // Installing needs a release found by an earlier successful check.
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
            val result = withContext(Dispatchers.IO) { downloadClientUpdate(this@MainActivity, release, token) }
            result.onSuccess { apk ->
                clientUpdateStore.markPending(release)
                withContext(Dispatchers.IO) {
                    prepareClientUpdate(this@MainActivity, token, release)
                }
                // The release and APK are stored before the installer is launched.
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
                    reportClientUpdateFailure(this@MainActivity, token, release, event, code)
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

}
