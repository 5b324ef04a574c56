package com.VeldaVan.cpstunnel

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.device.DeviceLinkApproval
import com.VeldaVan.cpstunnel.device.DeviceLinkApprovalParser
import com.VeldaVan.cpstunnel.device.PairingConfigParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var settings: TunnelSettingsRepository
    private val accountActionBusyState: MutableState<Boolean> = mutableStateOf(false)

    private var deviceLinkApprovalJob: Job? = null

    // Codes starting with "CPS-" approve a computer link; anything else is a pairing code.
    fun pairOrApproveByCode(rawCode: String) {
        // Trimmed so pasted whitespace does not defeat the prefix check; "cps-" also matches.
        val value = rawCode.trim()
        if (value.startsWith("CPS-", ignoreCase = true)) {
            runCatching { DeviceLinkApprovalParser.normalizeCode(value) }
                .onSuccess { normalized ->
                    val service = settings.serviceUrl.trim().trimEnd('/').ifBlank {
                        "https://api.vpn-service.example"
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
        pairDeviceByCode(value)
    }

    private fun pairDeviceByCode(code: String) {
        runCatching {
            // Code and service are URL-encoded so characters like "&" or "=" cannot break the pair
            // link's query.
            PairingConfigParser.fromCode(
                rawCode = code,
                fallbackServiceUrl = settings.serviceUrl
            )
        }.onSuccess { config ->
            pairDevice("cpstunnel://pair?code=${Uri.encode(config.code)}&service=${Uri.encode(config.serviceUrl)}")
        }.onFailure { error ->
            configMessageState.value = error.message ?: "Не удалось прочитать код с сайта"
        }
    }

    private fun approveDeviceLink(link: DeviceLinkApproval) {
        val token = settings.token.trim()
        // A non-null result from validateProvisioning means the service URL or token is unusable,
        // so approval needs a signed-in account first.
        if (ClientConfigValidator.validateProvisioning(settings.serviceUrl, token) != null) {
            configMessageState.value = "Сначала войдите в TunFox на телефоне."
            return
        }
        // Skip if this or another account action is running, so one tap cannot launch a second
        // approval while one is in flight.
        if (accountActionBusyState.value || deviceLinkApprovalJob?.isActive == true) return
        accountActionBusyState.value = true
        configMessageState.value = "Подтверждаю компьютер…"
        deviceLinkApprovalJob = lifecycleScope.launch {
            try {
                // approveComputer runs on the IO dispatcher; the message updates below run after
                // withContext returns to the launching context.
                withContext(Dispatchers.IO) { approveComputer(token, link) }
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
                // Cleared in finally so the busy flag resets on success, failure or cancellation
                // of the lifecycle scope.
                accountActionBusyState.value = false
            }
        }
    }

    companion object
}
