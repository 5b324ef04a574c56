package com.VeldaVan.cpstunnel

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.billing.AccountCarrierSnapshot
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.device.DeviceRegistrationResult
import com.VeldaVan.cpstunnel.provisioning.AccessInputParser
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.provisioning.BootstrapConfig
import com.VeldaVan.cpstunnel.provisioning.BootstrapConfigParser
import com.VeldaVan.cpstunnel.provisioning.HysteriaEndpoint
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal lateinit var settings: TunnelSettingsRepository
    private lateinit var clientUpdateStore: ClientUpdateStore
    internal val accessRefreshEpoch = AccessRefreshEpoch()
    private val serviceUrlState: MutableState<String> = mutableStateOf("")
    private val functionUrlState: MutableState<String> = mutableStateOf("")
    private val tokenState: MutableState<String> = mutableStateOf("")
    internal val nodePolicyState: MutableState<NodePolicy?> = mutableStateOf(null)
    private val trustedWifiForceConfirmState: MutableState<Boolean> = mutableStateOf(false)
    private var startupProvisioningAttempted = false
    private var lastQuotaRefreshAt = 0L
    private var lastAccessMetadataAttemptAt = 0L
    private var quotaRefreshJob: Job? = null
    private var nodePolicyJob: Job? = null

    companion object

    private fun saveRegisteredDeviceAccess(
        registered: DeviceRegistrationResult,
        successMessage: String,
        seedFreeAccount: Boolean
    ) {
        val normalizedServiceUrl = registered.serviceUrl.ifBlank { "https://api.vpn-service.example" }.trim().trimEnd('/')
        settings.serviceUrl = normalizedServiceUrl
        settings.token = registered.vpnToken
        settings.stableDeviceIdentityBound = true
        serviceUrlState.value = normalizedServiceUrl
        tokenState.value = registered.vpnToken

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

        if (seedFreeAccount) {
            val directRemaining = registered.directRemainingBytes
            val snapshot = AccountSnapshot(
                usedBytes = 0L,
                limitBytes = 0L,
                remainingBytes = 0L,
                extraBytes = 0L,
                exhausted = false,
                message = "",
                fetchedAt = System.currentTimeMillis(),
                plan = "FREE",
                deviceId = registered.deviceId,
                accessScope = registered.accessScope,
                registrationRequiredForFullFree = registered.registrationRequiredForFullFree,
                directRateLimitMbps = registered.directRateLimitMbps,
                directBypass = AccountCarrierSnapshot(
                    trafficAllowed = directRemaining == null || directRemaining > 0L,
                    usedBytes = registered.directUsedBytes,
                    limitBytes = registered.directLimitBytes,
                    remainingBytes = directRemaining,
                    exhausted = directRemaining != null && directRemaining <= 0L,
                    rateLimitMbps = registered.directRateLimitMbps
                ),
                cdnRelay = AccountCarrierSnapshot(
                    trafficAllowed = registered.relayAllowed,
                    limitBytes = registered.relayLimitBytes,
                    remainingBytes = if (registered.relayAllowed) registered.relayLimitBytes else 0L,
                    exhausted = !registered.relayAllowed
                )
            )
            settings.cacheAccount(snapshot)
            TunnelState.updateAccount(snapshot)
            normalizeConnectionModeForAccount(snapshot, reconnect = false)
        } else {
            TunnelState.clearAccessSnapshots()
            normalizeConnectionModeForAccount(null, reconnect = false)
        }

        accessRefreshEpoch.markAccessChanged()
        configMessageState.value = successMessage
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

        runCatching { BootstrapConfigParser.parse(rawQrValue) }
            .onSuccess { bootstrap ->
                saveBootstrap(bootstrap)
                configMessageState.value = "QR принят. Получаю актуальную конфигурацию…"
                refreshProvisioning(bootstrap, false)
            }
            .onFailure { error ->
                configMessageState.value = error.message ?: "Не удалось прочитать QR"
            }
    }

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
        val credentialsChanged = previousServiceUrl != normalizedServiceUrl || previousToken != normalizedToken
        quotaRefreshJob?.cancel()
        nodePolicyJob?.cancel()
        resetAdminBillingForTokenChange(oldToken = settings.token, newToken = normalizedToken)
        if (credentialsChanged) {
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

        bootstrap.fallbackTransportUrl?.let { function ->
            settings.cacheFunctions(normalizedServiceUrl, function)
            functionUrlState.value = function
        }
    }

    internal fun toggleTunnel() {
        val current = TunnelState.current().status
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
        val ssid = currentTrustedWifiSsid()
            ?: run {
                requestUserConnect()
                return
            }
        if (trustedWifiForceConfirmState.value) {
            trustedWifiForceConfirmJob?.cancel()
            trustedWifiForceConfirmState.value = false
            settings.vpnDesiredEnabled = true
            TunnelState.recordDiagnostic("TRUSTED-WIFI", "User confirmed VPN on trusted Wi-Fi: ${ssid.take(80)}")
            requestVpnStart(forceTrustedWifi = true)
        } else {
            settings.vpnDesiredEnabled = true
            trustedWifiForceConfirmState.value = true
            trustedWifiForceConfirmJob?.cancel()
            // The confirmation window closes on its own after a few seconds.
            trustedWifiForceConfirmJob = lifecycleScope.launch {
                delay(5000L)
                trustedWifiForceConfirmState.value = false
            }
            Toast.makeText(
                this,
                "$ssid». Нажмите ещё раз — Подключить всё равно.",
                Toast.LENGTH_LONG
            ).show()
            requestVpnStart(forceTrustedWifi = false)
        }
    }

    private var clientUpdateJob: Job? = null
    private var trustedWifiForceConfirmJob: Job? = null

    private fun requestUserConnect() {
        beginPendingConnectUiFeedback()
        val token = settings.token.trim()
        val provisioningError = ClientConfigValidator.validateProvisioning(settings.serviceUrl, token)
        if (provisioningError != null) {
            connectTunnel(reconnecting = false)
            return
        }
        val now = System.currentTimeMillis()
        if (clientUpdateJob?.isActive != true && clientUpdateStore.shouldCheck(now, 120000L)) {
            checkClientUpdate(force = true)
        }
        continueUserConnectAfterUpdateCheck()
    }

}
