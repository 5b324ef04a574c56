package com.VeldaVan.cpstunnel

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.device.PairingConfigParser
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    companion object {
        private const val DEFAULT_SERVICE_URL = "https://api.vpn-service.example"
    }

    lateinit var settings: TunnelSettingsRepository
    private var startupRegistrationAttempted = false
    private var startupRegistrationJob: Job? = null
    private val accountActionBusyState: MutableState<Boolean> = mutableStateOf(false)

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
        // A running job or a set busy flag blocks a second request, which returns without a
        // message. This check comes after validation, so input errors are still shown while busy.
        if (startupRegistrationJob?.isActive == true || accountActionBusyState.value) return
        // This flag stays true after success and is cleared only in the failure branch.
        startupRegistrationAttempted = true
        accountActionBusyState.value = true
        configMessageState.value = "Проверяю аккаунт и привязываю устройство…"
        startupRegistrationJob = lifecycleScope.launch {
            try {
                // The network call runs on IO, and the result handlers update UI state back on the
                // lifecycle scope's dispatcher.
                val registered = withContext(Dispatchers.IO) {
                    DeviceRegistrationClient.registerWithPassword(
                        serviceUrl = api,
                        email = email,
                        password = password,
                        deviceLabel = "",
                        context = this@MainActivity,
                    )
                }
                registered.onSuccess { result ->
                    saveRegisteredDeviceAccess(result, "Устройство привязано к аккаунту. Доступ готов к работе.", false)
                }.onFailure { error ->
                    startupRegistrationAttempted = false
                    // The error text is used only if it is non-blank after trimming. Otherwise the
                    // generic hint is shown.
                    configMessageState.value = error.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: "Не удалось войти или привязать устройство. Проверьте email и пароль."
                }
            } finally {
                // Runs on success, failure and cancellation, so the busy flag cannot stay stuck.
                accountActionBusyState.value = false
            }
        }
    }

    private fun pairDevice(raw: String) {
        if (!TunnelUiLogic.canEditAccess(TunnelState.current().status)) {
            configMessageState.value = "Сначала остановите VPN, затем добавьте устройство."
            return
        }
        // Parse exceptions become a message here, and no job is started.
        val parsed = runCatching { PairingConfigParser.parse(raw) }
        parsed.exceptionOrNull()?.let { error ->
            configMessageState.value = error.message ?: "Не удалось прочитать код добавления"
            return
        }
        val pairing = parsed.getOrThrow()
        if (startupRegistrationJob?.isActive == true || accountActionBusyState.value) return
        startupRegistrationAttempted = true
        accountActionBusyState.value = true
        configMessageState.value = "Добавляю это устройство в ваш аккаунт…"
        startupRegistrationJob = lifecycleScope.launch {
            try {
                val registered = withContext(Dispatchers.IO) {
                    DeviceRegistrationClient.registerPairing(this@MainActivity, pairing)
                }
                registered.onSuccess { result ->
                    saveRegisteredDeviceAccess(result, "Устройство добавлено. Доступ готов к работе.", false)
                }.onFailure { error ->
                    configMessageState.value = error.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: "Не удалось добавить устройство. Проверьте код и попробуйте ещё раз."
                    startupRegistrationAttempted = false
                }
            } finally {
                // Runs on success, failure and cancellation, so the busy flag cannot stay stuck.
                accountActionBusyState.value = false
            }
        }
    }

}
