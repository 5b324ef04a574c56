package com.VeldaVan.cpstunnel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.DistributionCapabilities
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val distribution = DistributionCapabilities.fromBuildConfig()
    private val accountActionBusyState = mutableStateOf(false)
    lateinit var settings: TunnelSettingsRepository
    private var startupRegistrationAttempted = false
    private var startupRegistrationJob: Job? = null
    private var cabinetLoginCodeJob: Job? = null

    fun createCabinetLoginCode() {
        if (!distribution.externalAccountPortalEnabled) return
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) {
            Toast.makeText(this, "Сначала настройте доступ", Toast.LENGTH_LONG).show()
            return
        }
        // The job check and the shared busy flag together allow only one account action at a time,
        // so a repeated tap during a request is ignored.
        if (cabinetLoginCodeJob?.isActive == true) return
        if (accountActionBusyState.value) return
        accountActionBusyState.value = true
        configMessageState.value = "Создаю одноразовый код входа…"
        cabinetLoginCodeJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { requestAccountLoginCode(token) }
                result
                    .onSuccess { login ->
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        // A null clipboard service skips copying, but the code is still shown in
                        // the toast.
                        clipboard?.setPrimaryClip(ClipData.newPlainText("TunFox account code", login.code))
                        configMessageState.value = "Код создан и скопирован в буфер обмена."
                        // Minutes use integer division, so an expiry of 90 seconds shows as 1
                        // minute.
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
                // Cleared in finally so the buttons unlock after success, failure or cancellation
                // of the coroutine.
                accountActionBusyState.value = false
            }
        }
    }

    fun openAccountDeletion() {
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
        // With no token yet, the device is registered first and the cabinet opens with the token
        // it receives.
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
                        // The service URL returned on registration takes priority, and the URL
                        // sent is used only when that value is blank.
                        openCabinetWithToken(registered.serviceUrl.ifBlank { serviceUrl }, registered.vpnToken)
                    }
                    .onFailure { error ->
                        startupRegistrationAttempted = false
                        // A null or blank error message falls back to a generic network-error
                        // reason.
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

}
