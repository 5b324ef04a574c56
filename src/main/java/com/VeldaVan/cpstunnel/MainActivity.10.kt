package com.VeldaVan.cpstunnel

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicyStore
import com.VeldaVan.cpstunnel.provisioning.AccessRefreshEpoch
import com.VeldaVan.cpstunnel.provisioning.BootstrapConfig
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.TunnelState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var settings: TunnelSettingsRepository
    private var provisioningJob: Job? = null
    private var nodePolicyJob: Job? = null
    private val functionUrlState: MutableState<String>
    private val showTrafficNotificationState: MutableState<Boolean>
    private val networkMonitorEnabledState: MutableState<Boolean>
    private val connectionModeState: MutableState<ConnectionMode>
    private val nodePolicyState: MutableState<NodePolicy?>
    private val managedExclusionsState: MutableState<ManagedExclusionPolicy>
    private val networkModeNotificationsState: MutableState<Boolean>
    private val advancedModeState: MutableState<Boolean>
    private val trustedWifiEnabledState: MutableState<Boolean>
    private val trustedWifiSsidsState: MutableState<Set<String>>
    private val networkConfirmSecondsState: MutableState<Int>
    private val accessRefreshEpoch: AccessRefreshEpoch

    // Fetches the provisioning manifest; if that fails, falls back to the cached
    // or bootstrap transport URL.
    private fun refreshProvisioning(
        bootstrap: BootstrapConfig,
        connectAfterRefresh: Boolean,
        showMessage: Boolean
    ) {
        provisioningJob?.cancel()
        provisioningJob = lifecycleScope.launch {
            val result = runCatching {
                val manifest = withContext(Dispatchers.IO) {
                    fetchManifest(bootstrap)
                }
                manifest.takeIf { it.selectHysteria2() != null || it.selectFunctionsHttps() != null }
                    ?: error("Сервер не вернул доступный способ подключения")
            }.onFailure { if (it is CancellationException) throw it }

            val manifest = result.getOrNull()
            if (manifest != null) {
                val managedExclusions = manifest.managedExclusions
                if (managedExclusions != null) {
                    val context: Context = this@MainActivity
                    val policyStore = ManagedExclusionPolicyStore(context)
                    val previousExclusions = policyStore.effective()
                    if (policyStore.acceptRemote(managedExclusions)) {
                        val effective = policyStore.effective()
                        managedExclusionsState.value = effective
                        val exclusionsChanged =
                            previousExclusions.hash != effective.hash ||
                                previousExclusions.revision != effective.revision
                        val activeTunnel = TunnelState.current().status in setOf(
                            TunnelState.Status.CONNECTING,
                            TunnelState.Status.CONNECTED
                        )
                        if (exclusionsChanged && activeTunnel) {
                            val action =
                                if (previousExclusions.enabledPackages() != effective.enabledPackages()) {
                                    "com.VeldaVan.cpstunnel.RECONFIGURE_EXCLUSIONS"
                                } else {
                                    "com.VeldaVan.cpstunnel.REFRESH_DOMAIN_POLICY"
                                }
                            context.startService(
                                Intent(context, CpsVpnService::class.java).setAction(action)
                            )
                        }
                    }
                }
                val hysteria = manifest.selectHysteria2()
                hysteria?.let { settings.cacheHysteria(bootstrap.serviceUrl, it) }

                val functionUrl = manifest.selectFunctionsHttps()
                functionUrl?.let {
                    settings.cacheFunctions(bootstrap.serviceUrl, it)
                    functionUrlState.value = it
                }

                refreshPendingAccessMetadata()

                if (showMessage) {
                    configMessageState.value = "Конфигурация обновлена с ${bootstrap.serviceUrl}"
                }
                if (connectAfterRefresh) {
                    requestVpnStart()
                }
                return@launch
            }

            val cachedUrl =
                settings.cachedFunctionsFor(bootstrap.serviceUrl) ?: bootstrap.fallbackTransportUrl
            if (cachedUrl != null &&
                ClientConfigValidator.validate(cachedUrl, bootstrap.token) == null
            ) {
                settings.cacheFunctions(bootstrap.serviceUrl, cachedUrl)
                functionUrlState.value = cachedUrl
                refreshPendingAccessMetadata()
                if (showMessage) {
                    configMessageState.value =
                        "Сервер настроек временно недоступен — используются сохранённые настройки подключения."
                }
                if (connectAfterRefresh) {
                    requestVpnStart()
                }
            } else {
                val message =
                    result.exceptionOrNull()?.message
                        ?: "Не удалось получить конфигурацию транспорта"
                if (showMessage) {
                    configMessageState.value = message
                }
                if (connectAfterRefresh) {
                    TunnelState.update(TunnelState.Status.ERROR, message)
                }
            }
        }
    }

    fun setNodePreference(mode: String, nodeId: String?) {
        val serviceUrl = settings.serviceUrl.trim().trimEnd(*charArrayOf())
        val token = settings.token.trim()
        ClientConfigValidator.validateProvisioning(serviceUrl, token)?.let {
            configMessageState.value = it
            return
        }
        if (mode !in setOf(
                "automatic",
                "automatic_ru",
                "manual"
            )
        ) {
            configMessageState.value = "Неизвестный режим выбора сервера"
            return
        }
        if (mode == "manual" && nodeId.isNullOrBlank()) {
            configMessageState.value = "Сервер не выбран"
            return
        }
        val previous = nodePolicyState.value
        val optimisticPolicy = previous?.let { policy ->
            when (mode) {
                "manual" -> {
                    if (nodeId == null) {
                        null
                    } else {
                        runCatching { policy.withManualPreference(nodeId) }.getOrNull()
                    }
                }
                "automatic",
                "automatic_ru" ->
                    runCatching { policy.withAutomaticMode(mode) }.getOrNull()
                else -> null
            }
        }
        if (optimisticPolicy != null) {
            nodePolicyState.value = optimisticPolicy
        }
        configMessageState.value = when (mode) {
            "automatic_ru" -> "Выбран режим Авто РФ"
            "automatic" -> "Выбран автоматический сервер"
            else -> "Применяю выбранный сервер…"
        }
        nodePolicyJob?.cancel()
        nodePolicyJob = lifecycleScope.launch {
            runCatching {
                val updated = withContext(Dispatchers.IO) {
                    updateNodePreference(serviceUrl, token, mode, nodeId)
                }
                nodePolicyState.value = updated
                configMessageState.value = when (updated.effective?.selectionMode) {
                    "automatic_ru" -> "Авто РФ: сейчас используется сервер в РФ"
                    "automatic" -> "Авто: сервер выбран автоматически"
                    else -> "Сервер применён"
                }
            }.onFailure { error ->
                if (error is UnknownAdminServerException) {
                    nodePolicyState.value = error.policy
                    configMessageState.value = "Теперь используются актуальные станции подключения."
                    return@onFailure
                }
                nodePolicyState.value = previous
                configMessageState.value = when (error) {
                    is ServerSelectionUnavailableException ->
                        "Автоматический выбор сервера временно недоступен"
                    is NodePolicyNetworkException ->
                        "Не удалось связаться с сервером настроек"
                    is NodePolicyHttpException ->
                        "Сервер настроек вернул ошибку ${error.status}"
                    else -> error.message ?: "Не удалось применить настройки сервера"
                }
            }
        }
    }

    private fun refreshNodePolicy(announceErrors: Boolean) {
        val epoch = accessRefreshEpoch.currentTicket()
        val serviceUrl = settings.serviceUrl.trim().trimEnd(*charArrayOf())
        val token = settings.token.trim()
        if (ClientConfigValidator.validateProvisioning(serviceUrl, token) != null) return
        nodePolicyJob?.cancel()
        nodePolicyJob = lifecycleScope.launch {
            fetchNodePolicy(serviceUrl, token, epoch, announceErrors)
        }
    }

    private fun syncSettingsState() {
        showTrafficNotificationState.value = settings.showTrafficInNotification
        networkMonitorEnabledState.value = settings.networkMonitorEnabled
        connectionModeState.value = settings.connectionMode
        networkModeNotificationsState.value = settings.networkModeNotifications
        advancedModeState.value = settings.advancedMode
        trustedWifiEnabledState.value = settings.trustedWifiEnabled
        trustedWifiSsidsState.value = settings.trustedWifiSsids
        refreshCurrentWifiSsid()
        networkConfirmSecondsState.value = settings.networkConfirmSeconds
    }

    companion object
}
