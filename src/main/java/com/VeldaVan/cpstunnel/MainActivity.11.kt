package com.VeldaVan.cpstunnel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.VeldaVan.cpstunnel.apps.AppExclusionStore
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.NetworkConfirmSetting
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusionStore
import com.VeldaVan.cpstunnel.exclusions.UserIpPrefixExclusionStore
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.TunnelState

/**
 * Settings screen host: every setter persists to the settings repository first, then mirrors the
 * value into Compose state, and nudges the running service when needed.
 */
class MainActivity : ComponentActivity() {
    private lateinit var settings: TunnelSettingsRepository
private val showTrafficNotificationState = mutableStateOf(false)
private val networkMonitorEnabledState = mutableStateOf(false)
private val connectionModeState = mutableStateOf(ConnectionMode.VPN_TCP)
private val appExclusionsState = mutableStateOf<Set<String>>(emptySet())
private val userDomainExclusionsState = mutableStateOf<List<UserDomainExclusion>>(emptyList())
private val userIpPrefixExclusionsState = mutableStateOf<List<String>>(emptyList())
private val networkModeNotificationsState = mutableStateOf(false)
private val advancedModeState = mutableStateOf(false)

private val trustedWifiEnabledState = mutableStateOf(false)
private val trustedWifiSsidsState = mutableStateOf<Set<String>>(emptySet())
private val currentWifiSsidState = mutableStateOf<String?>(null)
private val networkConfirmSecondsState = mutableStateOf(1)

companion object

/**
 * Remembers which trusted Wi-Fi action is waiting on the location permission dialog, so it can run
 * once the result comes back.
 */
private enum class TrustedWifiPermissionAction {
    NONE,
    ENABLE,
    ADD_CURRENT
}

private var pendingTrustedWifiPermissionAction = TrustedWifiPermissionAction.NONE

internal fun setShowTrafficInNotification(value: Boolean) {
    settings.showTrafficInNotification = value
    showTrafficNotificationState.value = value
}

internal fun setAdvancedMode(value: Boolean) {
    settings.advancedMode = value
    advancedModeState.value = value
}

private val trustedWifiPermission = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
) { grants ->
    val action = pendingTrustedWifiPermissionAction
    // Cleared before any check, so a later permission result cannot replay an earlier action.
    pendingTrustedWifiPermissionAction = TrustedWifiPermissionAction.NONE

    if (action == TrustedWifiPermissionAction.NONE) {
        return@registerForActivityResult
    }

    // Only fine location counts as granted, so a coarse-only grant ends up here too.
    if (!hasTrustedWifiPermission()) {
        getConfigMessageState().value = "Разрешение геолокации не выдано. Без него Android скрывает SSID Wi-Fi."
        return@registerForActivityResult
    }

    when (action) {
        TrustedWifiPermissionAction.ENABLE -> applyTrustedWifiEnabled(true)
        TrustedWifiPermissionAction.ADD_CURRENT -> addCurrentTrustedWifiInternal()
        TrustedWifiPermissionAction.NONE -> Unit
    }
}

private fun hasTrustedWifiPermission(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

private fun trustedWifiLocationServicesEnabled(): Boolean =
    runCatching {
        // Any exception reading location services counts as disabled.
        getSystemService(LocationManager::class.java).isLocationEnabled
    }.getOrDefault(false)

private fun trustedWifiSsidAccessReady(): Boolean =
    hasTrustedWifiPermission() && trustedWifiLocationServicesEnabled()

private fun refreshCurrentWifiSsid() {
    // The SSID is only read when both the permission and location services allow it; otherwise the
    // shown SSID is cleared to null.
    currentWifiSsidState.value = if (trustedWifiSsidAccessReady()) {
        getTrustedWifiSsidReader().currentSsid()
    } else {
        null
    }
}

/**
 * Returns the current SSID only when trusted Wi-Fi is on and that SSID is in the saved list. An
 * unreadable SSID returns null and leaves the shown SSID unchanged.
 */
private fun currentTrustedWifiSsid(): String? {
    if (!settings.trustedWifiEnabled || !trustedWifiSsidAccessReady()) {
        return null
    }

    val ssid = getTrustedWifiSsidReader().currentSsid() ?: return null
    currentWifiSsidState.value = ssid
    return ssid.takeIf { it in settings.trustedWifiSsids }
}

private fun requestTrustedWifiPermission(action: TrustedWifiPermissionAction) {
    pendingTrustedWifiPermissionAction = action
    // Coarse is requested with fine, but the result handler only checks fine.
    trustedWifiPermission.launch(
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    )
}

internal fun setTrustedWifiEnabled(value: Boolean) {
    if (!value) {
        applyTrustedWifiEnabled(false)
        return
    }

    if (!hasTrustedWifiPermission()) {
        requestTrustedWifiPermission(TrustedWifiPermissionAction.ENABLE)
        return
    }

    applyTrustedWifiEnabled(true)
}

private fun applyTrustedWifiEnabled(value: Boolean) {
    settings.trustedWifiEnabled = value
    trustedWifiEnabledState.value = value
    refreshCurrentWifiSsid()

    // With the permission granted but location services off, the SSID cannot be read, so the user
    // is warned.
    if (value && hasTrustedWifiPermission() && !trustedWifiLocationServicesEnabled()) {
        getConfigMessageState().value =
            "Доверенные Wi-Fi включены, но геолокация Android выключена. Пока она выключена, VPN останется включённым."
    }

    notifyTrustedWifiSettingsChanged()
}

internal fun addCurrentTrustedWifi() {
    if (!hasTrustedWifiPermission()) {
        requestTrustedWifiPermission(TrustedWifiPermissionAction.ADD_CURRENT)
        return
    }

    addCurrentTrustedWifiInternal()
}

private fun addCurrentTrustedWifiInternal() {
    refreshCurrentWifiSsid()

    // A blank SSID is treated as unknown, the same as null.
    val ssid = currentWifiSsidState.value?.takeIf { it.isNotBlank() }
    if (ssid == null) {
        getConfigMessageState().value =
            "Не удалось определить текущую Wi-Fi сеть. Проверьте подключение, разрешение геолокации и что геолокация Android включена."
        return
    }

    // Set union, so adding an SSID that is already saved leaves the list unchanged.
    val updated = settings.trustedWifiSsids + ssid
    settings.trustedWifiSsids = updated
    trustedWifiSsidsState.value = updated

    // Adding a network also turns the feature on.
    if (!settings.trustedWifiEnabled) {
        settings.trustedWifiEnabled = true
        trustedWifiEnabledState.value = true
    }

    getConfigMessageState().value = "Доверенная Wi-Fi добавлена: $ssid"
    notifyTrustedWifiSettingsChanged()
}

internal fun removeTrustedWifi(ssid: String) {
    val updated = settings.trustedWifiSsids - ssid
    settings.trustedWifiSsids = updated
    trustedWifiSsidsState.value = updated

    // Removing the last SSID turns the feature off.
    if (updated.isEmpty()) {
        settings.trustedWifiEnabled = false
        trustedWifiEnabledState.value = false
    }

    notifyTrustedWifiSettingsChanged()
}

private fun notifyTrustedWifiSettingsChanged() {
    // The service is only started if the VPN is wanted or the tunnel is connecting or connected.
    if (!settings.vpnDesiredEnabled &&
        TunnelState.current().status !in setOf(
            TunnelState.Status.CONNECTING,
            TunnelState.Status.CONNECTED
        )
    ) {
        return
    }

    startService(
        Intent(this, CpsVpnService::class.java)
            .setAction("com.VeldaVan.cpstunnel.RECONFIGURE_TRUSTED_WIFI")
    )
}

internal fun setNetworkMonitorEnabled(value: Boolean) {
    settings.networkMonitorEnabled = value
    networkMonitorEnabledState.value = value

    val status = TunnelState.current().status
    // When the tunnel is idle, the change is only saved and is read at the next start.
    if (status == TunnelState.Status.CONNECTING || status == TunnelState.Status.CONNECTED) {
        val action = if (value) {
            "com.VeldaVan.cpstunnel.RECONFIGURE_MONITOR"
        } else {
            "com.VeldaVan.cpstunnel.DISABLE_MONITOR"
        }

        startService(
            Intent(this, CpsVpnService::class.java)
                .setAction(action)
        )
    }

    if (value && settings.networkModeNotifications) {
        requestNotificationPermissionIfNeeded()
    }
}

internal fun setConnectionMode(value: ConnectionMode) {
    val normalized = TunnelUiLogic.normalizeConnectionModeForAccount(
        value,
        TunnelState.current().account
    )
    if (normalized != value) {
        android.widget.Toast.makeText(
            this,
            "Этот режим временно недоступен",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
    // The mode is unchanged, so Compose state is still synced but no reconnect happens.
    if (settings.connectionMode == normalized) {
        connectionModeState.value = normalized
        return
    }
    settings.connectionMode = normalized
    connectionModeState.value = normalized

    // Reconnects only when connected; a tunnel that is still connecting is left alone.
    if (TunnelState.current().status == TunnelState.Status.CONNECTED) {
        reconnectTunnel()
    }
}

/**
 * Приводит сохранённый режим подключения к допустимому для аккаунта.
 */
internal fun normalizeConnectionModeForAccount(
    account: AccountSnapshot,
    reconnect: Boolean = false
) {
    val current = settings.connectionMode
    val normalized = TunnelUiLogic.normalizeConnectionModeForAccount(current, account)
    if (current == normalized) {
        connectionModeState.value = normalized
        return
    }
    settings.connectionMode = normalized
    connectionModeState.value = normalized
    TunnelState.recordDiagnostic(
        "POLICY",
        "Legacy connection mode normalized to AUTO"
    )
    // By default the mode is only corrected in settings; the tunnel is reconnected only when the
    // caller asks for it.
    if (reconnect && TunnelState.current().status == TunnelState.Status.CONNECTED) {
        reconnectTunnel()
    }
}

internal fun saveExclusions(
    packages: Set<String>,
    domains: List<UserDomainExclusion>,
    prefixes: List<String>
) {
    val appStore = AppExclusionStore(this)
    val domainStore = UserDomainExclusionStore(this)
    val prefixStore = UserIpPrefixExclusionStore(this)
    // Previous values are read before saving so they can be compared with what the stores hold
    // afterwards.
    val previousApps = appStore.selected()
    val previousDomains = domainStore.selected()
    val previousPrefixes = prefixStore.selected()

    appStore.save(packages)
    domainStore.save(domains)
    prefixStore.save(prefixes)

    // The values are read back after saving, so the UI and the comparison use what the stores kept
    // rather than the raw input.
    val normalizedApps = appStore.selected()
    val normalizedDomains = domainStore.selected()
    val normalizedPrefixes = prefixStore.selected()

    appExclusionsState.value = normalizedApps
    userDomainExclusionsState.value = normalizedDomains
    userIpPrefixExclusionsState.value = normalizedPrefixes

    TunnelState.recordDiagnostic(
        "POLICY",
        "Exclusion settings saved: apps=${normalizedApps.size}, domains=${normalizedDomains.count { it.enabled }}, prefixes=${normalizedPrefixes.size}"
    )

    // Compared after normalization, so input that normalizes to the stored values counts as
    // unchanged.
    val appsChanged = previousApps != normalizedApps
    val domainPolicyChanged =
        previousDomains != normalizedDomains ||
            previousPrefixes != normalizedPrefixes

    // Сервис уведомляется только если VPN должен быть включён.
    val action = when {
        // An app change takes precedence over a domain or prefix change. If nothing changed at
        // all, RECONFIGURE_EXCLUSIONS is still sent.
        appsChanged && settings.vpnDesiredEnabled -> "com.VeldaVan.cpstunnel.RECONFIGURE_EXCLUSIONS"
        domainPolicyChanged && settings.vpnDesiredEnabled -> "com.VeldaVan.cpstunnel.REFRESH_DOMAIN_POLICY"
        !appsChanged && !domainPolicyChanged && settings.vpnDesiredEnabled -> "com.VeldaVan.cpstunnel.RECONFIGURE_EXCLUSIONS"
        else -> null
    }

    if (action != null) {
        startService(Intent(this, CpsVpnService::class.java).setAction(action))
    }
}

internal fun setNetworkModeNotifications(value: Boolean) {
    settings.networkModeNotifications = value
    networkModeNotificationsState.value = value
    if (value) requestNotificationPermissionIfNeeded()
}

internal fun setNetworkConfirmSeconds(value: Int) {
    // The value is normalized before saving. If it equals the stored value, neither the setting
    // nor the Compose state is written and the service is not restarted.
    val sanitized = NetworkConfirmSetting.normalizeSeconds(value)

    if (settings.networkConfirmSeconds != sanitized) {
        settings.networkConfirmSeconds = sanitized
        networkConfirmSecondsState.value = sanitized

        val status = TunnelState.current().status

        if (status == TunnelState.Status.CONNECTING || status == TunnelState.Status.CONNECTED) {
            startService(
                Intent(this, CpsVpnService::class.java)
                    .setAction("com.VeldaVan.cpstunnel.RECONFIGURE_MONITOR")
            )
        }
    }
}
}
