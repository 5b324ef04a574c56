package com.VeldaVan.cpstunnel

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.updates.ClientUpdatePromptPolicy
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val distribution = DistributionCapabilities.fromBuildConfig()

    lateinit var settings: TunnelSettingsRepository
    private lateinit var clientUpdateStore: ClientUpdateStore

    private val serviceUrlState = mutableStateOf("")
    private val functionUrlState = mutableStateOf("")
    private val tokenState = mutableStateOf("")
    val clientUpdateState = mutableStateOf(ClientUpdateStatus())
    private val showClientUpdateConnectPrompt = mutableStateOf(false)
    private var clientUpdateTickerJob: Job? = null

    var appVersionCode: Long = 0
    private var provisioningJob: Job? = null

    private var pendingConnectUiFeedback: Boolean = false

    private var pendingStart: Boolean = false
    private var pendingReconnect: Boolean = false

    private fun beginPendingConnectUiFeedback() {
        val current = TunnelState.current()
        // Placeholder feedback is shown only when the user starts from DISCONNECTED or ERROR. Any
        // other status is left untouched and the flag stays unset.
        val startingFromUserIntent = current.status == TunnelState.Status.DISCONNECTED || current.status == TunnelState.Status.ERROR
        if (!startingFromUserIntent) return

        pendingConnectUiFeedback = true
        TunnelState.update(
            TunnelState.Status.CONNECTING,
            "Подготавливаю подключение…",
            current.transport,
        )
    }

    private fun clearPendingConnectUiFeedback(message: String = "Готов к подключению") {
        // This is a no-op unless beginPendingConnectUiFeedback set the flag, so callers may invoke
        // it unconditionally.
        if (!pendingConnectUiFeedback) return
        pendingConnectUiFeedback = false
        // The status is reverted only if it is still CONNECTING, so a status that has already
        // moved on is not overwritten.
        if (TunnelState.current().status == TunnelState.Status.CONNECTING) {
            TunnelState.update(TunnelState.Status.DISCONNECTED, message)
        }
    }

    private fun continueUserConnectAfterUpdateCheck() {
        val releaseToOfferBeforeLaunch = clientUpdateState.value.release
        if (releaseToOfferBeforeLaunch != null && ClientUpdatePromptPolicy.shouldPrompt(
                currentVersionCode = appVersionCode,
                remoteVersionCode = releaseToOfferBeforeLaunch.versionCode,
                nowMillis = System.currentTimeMillis(),
                snoozeUntilMillis = clientUpdateStore.snoozeUntilMillis,
            )
        ) {
            // The placeholder CONNECTING status is cleared before the dialog opens, so the UI does
            // not show a connection in progress while waiting for a choice.
            clearPendingConnectUiFeedback("Доступно обновление перед подключением")
            showClientUpdateConnectPrompt.value = true
            return
        }
        connectTunnel(explicitReconnect = false)
    }

    fun installClientUpdateFromConnectPrompt() {
        showClientUpdateConnectPrompt.value = false
        installClientUpdate()
    }

    fun remindUpdateAtNextConnect() {
        showClientUpdateConnectPrompt.value = false
        connectTunnel(explicitReconnect = false)
    }

    fun remindUpdateInHour() {
        // The prompt is snoozed for one hour, and the connection proceeds anyway.
        clientUpdateStore.snoozeUntilMillis = ClientUpdatePromptPolicy.oneHourFrom(System.currentTimeMillis())
        showClientUpdateConnectPrompt.value = false
        connectTunnel(explicitReconnect = false)
    }

    private fun startClientUpdateTicker() {
        if (!distribution.selfUpdateEnabled) return
        // This guard prevents a second ticker while one is running.
        if (clientUpdateTickerJob?.isActive == true) return
        clientUpdateTickerJob = lifecycleScope.launch {
            while (isActive) {
                // 60 * 60 * 1000 = 3,600,000 ms. The delay comes first, so the first automatic
                // check happens an hour after start.
                delay(60 * 60 * 1000L)
                checkClientUpdate(force = false)
            }
        }
    }

    fun reconnectTunnel() {
        // Only a connected tunnel is reconnected. In any other status this does nothing.
        if (TunnelState.current().status != TunnelState.Status.CONNECTED) return
        stopTunnel(reconnect = true)
    }

    private fun connectTunnel(explicitReconnect: Boolean) {
        pendingConnectUiFeedback = false

        val currentAccount = TunnelState.current().account
        normalizeConnectionModeForAccount(currentAccount, reconnect = false)

        val serviceUrl = serviceUrlState.value.trim().trimEnd('/')
        val token = tokenState.value.trim()
        // On a validation error nothing is persisted and no VPN start is requested.
        ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let { error ->
            TunnelState.update(TunnelState.Status.ERROR, error)
            return
        }

        settings.serviceUrl = serviceUrl
        settings.token = token
        serviceUrlState.value = serviceUrl
        tokenState.value = token
        // Any earlier provisioning is cancelled so that it cannot race with this connect.
        provisioningJob?.cancel()
        provisioningJob = null

        val cachedFunctions = settings.cachedFunctionsFor(serviceUrl)
        // The cached value replaces the visible one only when one exists for this URL.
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
        pendingReconnect = reconnect
        // During a reconnect the pending feedback flag is kept, and only a plain stop clears it.
        if (!reconnect) {
            pendingConnectUiFeedback = false
        }
        pendingStart = false
        provisioningJob?.cancel()
        provisioningJob = null
        TunnelState.update(
            TunnelState.Status.STOPPING,
            if (reconnect) "Останавливаю текущий туннель для переподключения…" else "Останавливаю VPN…",
        )
        stopVpnService()
    }

    fun changeAccount() {
        val token = settings.token.trim()
        // With a blank token, the message is shown and no unbind request is made.
        if (token.isBlank()) {
            configMessageState.value = "Сначала настройте это устройство."
            return
        }

        configMessageState.value = "Отвязываю устройство от текущего аккаунта…"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                unbindDevice(this@MainActivity, token)
            }
            result.onSuccess {
                // Account snapshots are cleared only after the unbind succeeds. On failure they
                // are kept.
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
}
