package com.VeldaVan.cpstunnel

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.VeldaVan.cpstunnel.config.ClientConfigValidator
import com.VeldaVan.cpstunnel.config.TunnelSettingsRepository
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.ui.TunnelUiLogic
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.VeldaVan.cpstunnel.vpn.TunnelTraffic

class MainActivity : ComponentActivity() {
    private lateinit var settings: TunnelSettingsRepository
    private lateinit var vpnPermission: ActivityResultLauncher<Intent>
    private var pendingStart = false
    private var pendingForceTrustedWifiStart = false

    private lateinit var serviceUrlState: MutableState<String>
    private lateinit var functionUrlState: MutableState<String>
    private lateinit var networkAccessState: MutableState<NetworkAccessState.Snapshot>
    private lateinit var nodePolicyState: MutableState<NodePolicy?>
    private lateinit var clientUpdateState: MutableState<ClientUpdateStatus>
    private lateinit var appVersion: String

    private fun copyDiagnostics() {
        val snapshot = TunnelState.current()
        val events = TunnelState.events()
        val account = snapshot.account
        val policy = nodePolicyState.value
        // If the active id is not in the loaded policy, the raw id is shown, or a dash when blank.
        val activeNode = policy?.nodes?.firstOrNull { it.id == snapshot.activeNodeId }
        // The SSID is read only when access is ready; otherwise diagnostics report it as unknown.
        val trustedWifiSsid = if (trustedWifiSsidAccessReady()) {
            getTrustedWifiSsidReader().currentSsid()
        } else {
            null
        }
        val diagnostics = TunnelUiLogic.diagnosticsText(
            appVersionText = appVersion,
            serviceUrlText = serviceUrlState.value,
            functionUrlText = functionUrlState.value,
            snapshot = snapshot,
            networkAccessMessage = networkAccessState.value.message,
            installedVersionText = "",
            deviceInfoText = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            connectionModeText = settings.connectionMode.name,
            activeNodeText = activeNode?.let { "${it.name} (${it.id})" } ?: snapshot.activeNodeId.ifBlank { "—" },
            billingText = account?.let { "plan=${it.billingPlanLabel()}, balance=${it.balanceText()}, direct_remaining=${
                copyDiagnosticsRemainingText(it.direct.remainingBytes, it.direct.enabled, it.walletRequiredForDirect)
            }" } ?: "нет данных",
            trustedWifiText = "enabled=${if (settings.trustedWifiEnabled) "yes" else "no"}, saved=${settings.trustedWifiSsids.size}, current=${trustedWifiSsid ?: "unknown"}, paused=${snapshot.trustedWifiPausedSsid.ifBlank { "no" }}",
            physicalNetworkText = physicalNetworkDiagnosticSummary(),
            appExclusionText = "requested=${snapshot.appExclusions.requested}, applied=${snapshot.appExclusions.applied}, unavailable=${snapshot.appExclusions.unavailable}, lockdown=${if (snapshot.appExclusions.bypassBlockedByLockdown) "yes" else "no"}",
            eventCountsText = "recovery_events=${events.count { it.source == "RECOVERY" }}, policy_events=${events.count { it.source == "POLICY" }}",
            updateInfoText = clientUpdateState.value.let { status ->
                status.release?.let { "available=${it.versionName}, mandatory=${if (it.mandatory) "yes" else "no"}, installing=${if (status.installing) "yes" else "no"}" } ?: "none"
            },
            events = events
        )
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Tunnelia diagnostics", diagnostics))
        Toast.makeText(this, "Диагностика скопирована", Toast.LENGTH_SHORT).show()
    }

    // Remaining direct traffic; when none is known and direct is paid from the wallet, shows the balance label.
    private fun copyDiagnosticsRemainingText(
        remainingBytes: Long?,
        boolFlag: Boolean,
        walletRequiredForDirect: Boolean
    ): String {
        // Order matters: a positive remainder always wins. A zero or unknown remainder shows the
        // balance label only when direct is wallet-paid and enabled. A zero that is still known is
        // formatted rather than dashed. For example, 0 bytes with wallet and enabled gives the
        // balance label; 0 bytes without wallet gives the formatted zero.
        return when {
            remainingBytes != null && remainingBytes > 0L -> TunnelTraffic.formatBytes(remainingBytes)
            walletRequiredForDirect && boolFlag -> "по балансу"
            remainingBytes != null -> TunnelTraffic.formatBytes(remainingBytes)
            else -> "—"
        }
    }

    private fun requestVpnStart(forceTrustedWifi: Boolean = false) {
        val configError = ClientConfigValidator.validateProvisioning(settings.serviceUrl, settings.token)
        if (configError != null) {
            // Clearing the desired flag on every abandon path, including validation failure,
            // dialog cancel and the policy link, keeps the stored intent from saying the VPN
            // should run when it was never started.
            settings.vpnDesiredEnabled = false
            TunnelState.update(TunnelState.Status.ERROR, configError)
            return
        }
        // The disclosure must be accepted once before any system VPN prompt. The flag lives in its
        // own preferences file under a versioned key, so a different key would ask again.
        val disclosurePrefs = getSharedPreferences("vpn_disclosure", MODE_PRIVATE)
        if (!disclosurePrefs.getBoolean("vpn_disclosure_accepted_v1", false)) {
            AlertDialog.Builder(this)
                .setTitle("Как Tunnelia использует VPN")
                .setMessage(
                    "Tunnelia направляет сетевой трафик через выбранный VPN-сервер. " +
                        "Для подключения, учёта трафика, защиты аккаунта и диагностики сервис обрабатывает технические сведения: IP-адрес, данные об устройстве, время и объём соединений, выбранный сервер и ошибки. " +
                        "Эти сведения передаются инфраструктуре Tunnelia. Приложения и сайты в исключениях работают вне VPN.\n\n" +
                        "Подробности: https://vpn-provider.example/privacy"
                )
                .setPositiveButton("Согласен, продолжить") { _, _ ->
                    disclosurePrefs.edit().putBoolean("vpn_disclosure_accepted_v1", true).apply()
                    // Re-entering after acceptance runs the validation again and then reaches
                    // VpnService.prepare, so the system consent step always follows the disclosure
                    // and never precedes it.
                    requestVpnStart(forceTrustedWifi)
                }
                .setNegativeButton("Отмена") { _, _ ->
                    settings.vpnDesiredEnabled = false
                    TunnelState.update(TunnelState.Status.DISCONNECTED, "Подключение отменено")
                }
                .setNeutralButton("Политика") { _, _ ->
                    settings.vpnDesiredEnabled = false
                    TunnelState.update(TunnelState.Status.DISCONNECTED, "Ожидаю согласия на VPN")
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/privacy")))
                }
                .setOnCancelListener {
                    settings.vpnDesiredEnabled = false
                    TunnelState.update(TunnelState.Status.DISCONNECTED, "Подключение отменено")
                }
                .show()
            return
        }
        // prepare returns null when this app already holds VPN consent. Otherwise the consent
        // activity must finish first, so the start is deferred.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            // These flags carry the request, including the trusted-Wi-Fi override, across the
            // consent activity so the result callback can start the service with the same action.
            pendingStart = true
            pendingForceTrustedWifiStart = forceTrustedWifi
            vpnPermission.launch(prepareIntent)
        } else {
            startVpnService(forceTrustedWifi)
        }
    }

    private fun startVpnService(forceTrustedWifi: Boolean = false) {
        val intent = Intent(this, CpsVpnService::class.java).setAction(
            if (forceTrustedWifi) "com.VeldaVan.cpstunnel.FORCE_START_TRUSTED_WIFI" else "com.VeldaVan.cpstunnel.START"
        )
        // The start goes through startForegroundService because the service is expected to enter
        // the foreground. Stop is a plain startService carrying the STOP action.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopVpnService() {
        startService(Intent(this, CpsVpnService::class.java).setAction("com.VeldaVan.cpstunnel.STOP"))
    }

    private fun refreshAdminBilling(force: Boolean) {
    }

    companion object

    private enum class TrustedWifiPermissionAction {
        NONE,
        ENABLE,
        ADD_CURRENT
    }
}
