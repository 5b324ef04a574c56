package com.VeldaVan.cpstunnel

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.provisioning.BootstrapConfig
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var startupRegistrationAttempted = false
    private var startupProvisioningAttempted = false
    private var startupRegistrationJob: Job? = null

    private lateinit var settings: TunnelSettingsRepository
    private lateinit var serviceUrlState: MutableState<String>
    private lateinit var tokenState: MutableState<String>

    // An already registered device without a bound stable identity is re-confirmed once.
    private fun refreshStableDeviceIdentityIfNeeded() {
        if (settings.token.isBlank() || settings.stableDeviceIdentityBound) return
        if (startupRegistrationJob?.isActive == true) return
        configMessageState.value = "Обновляю идентификатор этого устройства…"
        startupRegistrationJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                refreshDeviceIdentityResult(this@MainActivity)
            }
            result.onSuccess { registered ->
                saveRegisteredDeviceAccess(
                    registered,
                    "Устройство подтверждено. Привязка и лимиты сохранены.",
                    seedFreeAccount = registered.accessScope == "anonymous_free",
                )
                resumeAuthenticatedStartupAfterIdentityBackfill()
            }.onFailure { cause ->
                configMessageState.value =
                    "Не удалось подтвердить устройство: ${cause.message ?: "ошибка сети"}. Повторю при следующем запуске."
                resumeAuthenticatedStartupAfterIdentityBackfill()
            }
        }
    }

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
        if (startupRegistrationAttempted || settings.token.isNotBlank()) return
        startupRegistrationAttempted = true
        configMessageState.value = "Настраиваю это устройство…"
        startupRegistrationJob?.cancel()
        startupRegistrationJob = lifecycleScope.launch {
            val registration = withContext(Dispatchers.IO) {
                registerDeviceResult(this@MainActivity)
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
                startupRegistrationAttempted = false
            }
        }
    }

    private fun refreshProvisioningIfDirectMissing() {
        if (startupProvisioningAttempted) return
        startupProvisioningAttempted = true
        val serviceUrl = settings.serviceUrl.trim().trimEnd(*charArrayOf())
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) return
        val cachedEndpoint = settings.cachedHysteriaFor(serviceUrl)
        refreshProvisioning(BootstrapConfig(serviceUrl, token, settings.cachedFunctionsFor(serviceUrl)), false, false)
        if (cachedEndpoint != null) {
            TunnelState.recordDiagnostic("POLICY", "Foreground managed-policy refresh with cached Direct endpoint")
        }
    }

    fun refreshCurrentProvisioning() {
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем обновите конфигурацию."
            return
        }
        val serviceUrl = serviceUrlState.value.trim().trimEnd(*charArrayOf())
        val token = tokenState.value.trim()
        ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let {
            configMessageState.value = it
            return
        }
        val bootstrap = BootstrapConfig(serviceUrl, token, settings.cachedFunctionsFor(serviceUrl))
        configMessageState.value = "Обновляю настройки подключения…"
        refreshProvisioning(bootstrap, false)
    }

}
