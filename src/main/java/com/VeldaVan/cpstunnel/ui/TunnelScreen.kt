/*
 * Draws the whole tunnel client interface as one composable that holds no business state: every
 * value comes in as a parameter and every action leaves through a callback, so the caller owns
 * tunnel, account and settings state and recomposes this with new snapshots. Only the selected tab
 * and the onboarding position survive recreation; drafts such as open forms, unsaved exclusions
 * and measured latencies use plain remember and are lost when their tab leaves composition. HOME,
 * ACCESS and SETTINGS scroll inside TabColumn and stack Section cards; LOGS hosts its own lazy
 * list. All coroutine work runs in one scope tied to this composable.
 */
package com.VeldaVan.cpstunnel.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.apps.RecommendedAppExclusions
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.config.NetworkConfirmSetting
import com.VeldaVan.cpstunnel.exclusions.IpPrefixPolicy
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.network.NetworkAccessUiLogic
import com.VeldaVan.cpstunnel.provisioning.NodeCountryUiLogic
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode
import com.VeldaVan.cpstunnel.ui.theme.BrandAmber
import com.VeldaVan.cpstunnel.ui.theme.BrandBackground
import com.VeldaVan.cpstunnel.ui.theme.BrandBackgroundDeep
import com.VeldaVan.cpstunnel.ui.theme.BrandBlueDeep
import com.VeldaVan.cpstunnel.ui.theme.BrandBorder
import com.VeldaVan.cpstunnel.ui.theme.BrandCyan
import com.VeldaVan.cpstunnel.ui.theme.BrandGreen
import com.VeldaVan.cpstunnel.ui.theme.BrandRed
import com.VeldaVan.cpstunnel.ui.theme.BrandSurfaceSoft
import com.VeldaVan.cpstunnel.ui.theme.BrandSurfaceStrong
import com.VeldaVan.cpstunnel.ui.theme.BrandText
import com.VeldaVan.cpstunnel.ui.theme.BrandTextSecondary
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.vpn.AdminBillingSnapshot
import com.VeldaVan.cpstunnel.vpn.AdminBillingUiLogic
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.VeldaVan.cpstunnel.vpn.TunnelTraffic

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app's one screen: the tabs of TunnelTab under the always visible message, the onboarding
 * card while it is not completed, and the connect-time update prompt. Every control that starts a
 * job carries a testTag.
 */
@Composable
fun TunnelScreen(
    serviceUrl: String,
    functionUrl: String,
    token: String,
    message: String,
    appVersion: String,
    tunnel: TunnelState.Snapshot,
    showTrafficNotification: Boolean,
    networkAccess: NetworkAccessState.Snapshot,
    networkMonitorEnabled: Boolean,
    connectionMode: ConnectionMode,
    nodePolicy: NodePolicy?,
    launchableApps: List<LaunchableApp>,
    selectedApps: Set<String>,
    managedExclusions: ManagedExclusionPolicy,
    userDomainExclusions: List<UserDomainExclusion>,
    userIpPrefixExclusions: List<String>,
    networkModeNotifications: Boolean,
    advancedMode: Boolean,
    trustedWifiEnabled: Boolean,
    trustedWifiSsids: Set<String>,
    currentWifiSsid: String?,
    trustedWifiSsidAccessReady: Boolean,
    trustedWifiNeedsForegroundConfirmation: Boolean,
    onboardingCompleted: Boolean,
    networkConfirmSeconds: Int,
    isAdmin: Boolean,
    billing: AdminBillingSnapshot?,
    clientUpdate: ClientUpdateStatus,
    selfUpdateEnabled: Boolean,
    externalPaymentsEnabled: Boolean,
    externalAccountPortalEnabled: Boolean,
    showClientUpdateConnectPrompt: Boolean,
    accountActionBusy: Boolean,
    onCheckClientUpdate: () -> Unit,
    onCopyUserDomains: () -> Unit,
    onCopyUserPrefixes: () -> Unit,
    onSaveServiceUrl: (String) -> Unit,
    onSaveManualSettings: (serviceUrl: String, access: String) -> String?,
    onCheckServer: () -> Unit,
    onSelectPlan: () -> Unit,
    onManageExternalSubscription: () -> Unit,
    onRefreshPlans: () -> Unit,
    onOpenAccountPortal: () -> Unit,
    onShowTrafficNotificationChange: (Boolean) -> Unit,
    onNetworkMonitorToggle: (Boolean) -> Unit,
    onSelectConnectionMode: (ConnectionMode) -> Unit,
    onAppsToggle: (packageName: String, excluded: Boolean) -> Unit,
    onAddUserDomainExclusion: suspend (String) -> String?,
    onSaveExclusions: (Set<String>, List<UserDomainExclusion>, List<String>) -> Unit,
    onNetworkModeNotificationsToggle: (Boolean) -> Unit,
    onAdvancedModeToggle: (Boolean) -> Unit,
    onTrustedWifiToggle: (Boolean) -> Unit,
    onTrustCurrentWifi: () -> Unit,
    onRemoveTrustedWifi: (String) -> Unit,
    onCompleteOnboarding: () -> Unit,
    onNetworkConfirmSecondsChange: (Int) -> Unit,
    onRefreshQuota: () -> Unit,
    onRequestVpnPermission: () -> Unit,
    onRequestWifiPermissions: () -> Unit,
    onResetApps: () -> Unit,
    onRefreshTrustedWifi: () -> Unit,
    onRefreshAdminBilling: () -> Unit,
    onStopVpn: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onReconnect: () -> Unit,
    onScanQr: () -> Unit,
    onPickQrFromGallery: () -> Unit,
    onPairOrApproveByCode: (String) -> Unit,
    onPairWithPassword: (email: String, password: String) -> Unit,
    onChangeAccount: () -> Unit,
    onCreateCabinetLoginCode: () -> Unit,
    onOpenAccountDeletion: () -> Unit,
    onOpenTopUp: () -> Unit,
    onSelectNode: (mode: String, nodeId: String?) -> Unit,
    onProbeNodeLatency: suspend (NodePolicyNode) -> Long,
    onInstallClientUpdate: () -> Unit,
    onInstallUpdateFromConnectPrompt: () -> Unit,
    onRemindUpdateAtNextConnect: () -> Unit,
    onRemindUpdateInHour: () -> Unit,
    onClearLogs: () -> Unit,
    onCopyDiagnostics: () -> Unit,
) {
    // TabRow takes this value's ordinal as the selected index and draws TunnelTab.entries in
    // declaration order, so reordering the enum reorders the tabs and keeps the selection in step.
    var tab by rememberSaveable { mutableStateOf(TunnelTab.HOME) }
    // Index into OnboardingUiLogic.steps; it only grows by one per primary click and is clamped
    // before use, so a saved value from an earlier run cannot index past the list.
    var onboardingIndex by rememberSaveable { mutableIntStateOf(0) }
    // Jobs started here, such as latency probing and domain adds, are cancelled when TunnelScreen
    // leaves composition, which is why the probe handler rethrows CancellationException.
    val scope = rememberCoroutineScope()
    val status = tunnel.status
    Column(Modifier.fillMaxSize().background(BrandBackground)) {
        TabRow(selectedTabIndex = tab.ordinal, containerColor = BrandSurfaceStrong, contentColor = BrandCyan) {
            // Each tab's test tag comes from the enum name, for example tab_HOME, so renaming an
            // entry also renames its tag.
            TunnelTab.entries.forEach { entry ->
                Tab(
                    selected = entry == tab,
                    onClick = { tab = entry },
                    modifier = Modifier.testTag("tab_${entry.name}"),
                    text = { Text(tabLabel(entry)) },
                )
            }
        }
        // A blank message takes no space at all, not even an empty line.
        if (message.isNotBlank()) {
            Text(
                message,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("message"),
                color = BrandTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The card sits between the tabs and the tab body, so it stays on screen whichever tab the
        // onboarding steps switch to.
        if (OnboardingUiLogic.shouldShow(onboardingCompleted)) {
            val steps = OnboardingUiLogic.steps
            // The clamp keeps a stale index in range; it needs at least one step, because coerceIn
            // rejects a maximum below its minimum.
            val content = steps[onboardingIndex.coerceIn(0, steps.lastIndex)]
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // Example: index 0 of three steps gives the title followed by «· 1/3»; the last
                // step shows «3/3».
                Section("${content.title} · ${onboardingIndex + 1}/${steps.size}") {
                    Text(content.body, color = BrandTextSecondary, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The tab switch runs before the index check, so it happens even on the
                        // click that completes onboarding; on the last index the click calls
                        // onCompleteOnboarding and the index is never raised past lastIndex.
                        Button(
                            onClick = {
                                // The exclusions step opens the SETTINGS tab and the account step
                                // the ACCESS tab; the account step is the last and completes it.
                                when (content.step) {
                                    OnboardingStep.EXCLUSIONS -> tab = TunnelTab.SETTINGS
                                    OnboardingStep.ACCOUNT -> tab = TunnelTab.ACCESS
                                    else -> Unit
                                }
                                if (onboardingIndex >= steps.lastIndex) onCompleteOnboarding() else onboardingIndex++
                            },
                            modifier = Modifier.testTag("onboardingPrimary"),
                        ) { Text(content.primaryAction) }
                        // Skip completes onboarding from any step and leaves onboardingIndex
                        // unchanged; whether the card hides depends on shouldShow and the
                        // onboardingCompleted value the caller passes back.
                        TextButton(onCompleteOnboarding, Modifier.testTag("onboardingSkip")) { Text("Пропустить") }
                    }
                }
            }
        }
        // Each branch is its own subtree, so switching tabs drops that tab's remember state: the
        // pending access action, open forms, unsaved exclusion edits and measured latencies.
        when (tab) {
            TunnelTab.HOME -> TabColumn {
                // Wall-clock time for the elapsed and quota freshness texts; it changes only when
                // the effect below writes it.
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // Only these two statuses count as a session: they make the power button stop
                // rather than connect, and they show the elapsed time.
                val active = status == TunnelState.Status.CONNECTING || status == TunnelState.Status.CONNECTED
                // Ticks once a second only while a session is active, for the elapsed time.
                LaunchedEffect(status) {
                    now = System.currentTimeMillis()
                    // active is derived from status, the effect key, so a status change cancels
                    // this loop and starts a new one that reads the new value; when no session is
                    // active the effect writes now once and ends.
                    while (active) {
                        delay(1_000)
                        now = System.currentTimeMillis()
                    }
                }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The when covers every OrbMotion with no else, so a new motion will not
                    // compile until it has a color; CONNECTING and STOPPING share amber.
                    val orbColor = when (TunnelUiLogic.orbMotion(status)) {
                        TunnelUiLogic.OrbMotion.IDLE -> BrandBlueDeep
                        TunnelUiLogic.OrbMotion.CONNECTING, TunnelUiLogic.OrbMotion.STOPPING -> BrandAmber
                        TunnelUiLogic.OrbMotion.CONNECTED -> BrandGreen
                        TunnelUiLogic.OrbMotion.ERROR -> BrandRed
                    }
                    // Disabled only during STOPPING; in every other status that is not active,
                    // ERROR included, a tap goes to onRequestVpnPermission.
                    Button(
                        onClick = { if (active) onStopVpn() else onRequestVpnPermission() },
                        modifier = Modifier.size(160.dp).testTag("power"),
                        enabled = status != TunnelState.Status.STOPPING,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = orbColor, contentColor = BrandBackgroundDeep),
                    ) { Text(TunnelUiLogic.buttonText(status), fontWeight = FontWeight.Bold) }
                    Text(
                        TunnelUiLogic.statusText(status),
                        Modifier.testTag("status"),
                        color = BrandText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Example: with sinceMillis 90_000 ms before now, elapsedText receives 90_000,
                    // and the shown value moves on once a second through the ticking effect.
                    if (active) Text(TunnelUiLogic.elapsedText(now - tunnel.sinceMillis), color = BrandTextSecondary)
                    if (trustedWifiNeedsForegroundConfirmation) {
                        Text("Доверенная Wi-Fi. Нажмите ещё раз — Подключить всё равно.", color = BrandAmber, style = MaterialTheme.typography.bodySmall)
                    }
                    // A non-blank paused SSID is the only trusted-network pause signal shown on
                    // this tab; an empty string hides the line.
                    if (tunnel.trustedWifiPausedSsid.isNotBlank()) {
                        Text("VPN на паузе в доверенной Wi-Fi «${tunnel.trustedWifiPausedSsid}»", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    if (tunnel.message.isNotBlank()) {
                        // The raw message is shown through userFacingError; it turns red when the
                        // status is ERROR or when the message is a carrier access error, even
                        // during a session, and is secondary text otherwise.
                        Text(
                            TunnelUiLogic.userFacingError(tunnel.message),
                            color = if (status == TunnelState.Status.ERROR || TunnelUiLogic.isCarrierAccessError(tunnel.message)) BrandRed else BrandTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (TunnelUiLogic.canReconnect(status)) {
                        OutlinedButton(onReconnect, Modifier.testTag("reconnect")) { Text("Переподключить") }
                    }
                    // The offer needs payments enabled plus either a message that calls for a
                    // top-up or an exhausted account; a null account counts as not exhausted
                    // through the == true comparison.
                    if (externalPaymentsEnabled && (TunnelUiLogic.shouldOfferTopUp(tunnel.message) || tunnel.account?.isExhausted == true)) {
                        Button(onOpenTopUp, Modifier.testTag("topUpOffer")) { Text("Пополнить баланс") }
                    }
                }
                // Built once per composition and shared by the server line of the traffic card and
                // by the server selection card below.
                val nodeState = NodeCountryUiLogic.state(nodePolicy, tunnel.activeNodeId)
                Section("Трафик") {
                    Text("↓ ${TunnelTraffic.formatBytes(tunnel.traffic.rxBytes)} · ↑ ${TunnelTraffic.formatBytes(tunnel.traffic.txBytes)}", color = BrandText)
                    Text("Сервер: ${nodeState.displayLabel}", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    // The transport name appears only in advanced mode and only after
                    // providerNeutralText.
                    if (advancedMode && tunnel.transport.isNotBlank()) {
                        Text(TunnelUiLogic.providerNeutralText(tunnel.transport), color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Section("Лимит и баланс") {
                    val quota = tunnel.monthlyQuota
                    // A null quota means no data yet and hides the usage text, the bar and the
                    // freshness line together.
                    if (quota == null) {
                        Text("Нет данных о трафике", color = BrandTextSecondary)
                    } else {
                        val used = TunnelTraffic.formatBytes(quota.usedBytes)
                        // With a limit this reads as the used amount «из» the limit; with
                        // limitBytes null there is no total, so it reads as the month's usage.
                        Text(quota.limitBytes?.let { "$used из ${TunnelTraffic.formatBytes(it)}" } ?: "$used за месяц", color = BrandText)
                        // No bar when effectivePercent is null; a percent of 45 becomes progress
                        // 0.45f, read through a lambda at draw time.
                        quota.effectivePercent()?.let { percent ->
                            LinearProgressIndicator({ (percent / 100.0).toFloat() }, Modifier.fillMaxWidth(), color = BrandCyan)
                        }
                        if (quota.exhausted) Text(TunnelUiLogic.QUOTA_EXCEEDED_MESSAGE, color = BrandRed)
                        // Freshness is measured against now, which only advances during a session;
                        // otherwise it holds the time of the last status change, so the text may
                        // lag until the next one.
                        Text(TunnelUiLogic.quotaFreshnessText(quota.receivedAtMillis, now), color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    tunnel.account?.let { account ->
                        Text("Баланс: ${account.balanceText()} · ${account.billingPlanLabel()}", color = BrandText)
                        Text("Списано за месяц: ${account.debitedMonthText()}", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                        // Exhausted is checked before low, so at most one balance warning is
                        // shown.
                        if (account.isExhausted) {
                            Text(TunnelUiLogic.BALANCE_EXHAUSTED_MESSAGE, color = BrandRed)
                        } else if (account.isLow) {
                            Text("Баланс заканчивается", color = BrandAmber)
                        }
                    }
                    TextButton(onRefreshQuota, Modifier.testTag("refreshQuota")) { Text("Обновить") }
                }
                Section(nodeState.title) {
                    // Keyed on nodePolicy, so a new policy discards the measured latencies, whose
                    // map is keyed by node id; probing and probeError are not keyed and survive
                    // the change.
                    val latencies = remember(nodePolicy) { mutableStateOf<Map<String, Long>>(emptyMap()) }
                    val probing = remember { mutableStateOf(false) }
                    val probeError = remember { mutableStateOf("") }
                    Text("${nodeState.currentName} · ${nodeState.modeLabel}", color = BrandText)
                    if (advancedMode && nodeState.currentAddress.isNotBlank()) {
                        Text(nodeState.currentAddress, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    if (nodeState.selectionHelp.isNotBlank()) {
                        Text(nodeState.selectionHelp, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Separator options are plain headings with no radio button and no click
                    // handling.
                    nodeState.options.forEach { option ->
                        if (option.isSeparator) {
                            Text(option.title, color = BrandTextSecondary, style = MaterialTheme.typography.labelSmall)
                        } else {
                            // Example: a stored 42 adds « · 42 мс», 0 or a negative value adds « ·
                            // нет ответа», and an option with no nodeId or no measurement adds
                            // nothing.
                            val latency = option.nodeId?.let { latencies.value[it] }
                                ?.let { if (it > 0) " · $it мс" else " · нет ответа" }.orEmpty()
                            // The row and its radio button call the same onSelectNode; the tag
                            // uses the node id, or the mode when nodeId is null.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelectNode(option.mode, option.nodeId) }
                                    .testTag("node_${option.nodeId ?: option.mode}"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(option.selected, { onSelectNode(option.mode, option.nodeId) })
                                Column(Modifier.weight(1f)) {
                                    Text(option.title, color = BrandText)
                                    Text(option.description + latency, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // The probe button is shown only when the policy lists nodes; it probes
                    // nodePolicy.nodes, not the options above.
                    val policyNodes = nodePolicy?.nodes.orEmpty()
                    if (policyNodes.isNotEmpty()) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    probing.value = true
                                    probeError.value = ""
                                    try {
                                        // All results land in one write, so the rows show new
                                        // latencies only after probeAllNodes returns for every
                                        // node.
                                        latencies.value = probeAllNodes(policyNodes, onProbeNodeLatency)
                                    } catch (error: CancellationException) {
                                        // Cancellation, for example from leaving composition, is
                                        // rethrown so the coroutine ends without showing the error
                                        // text; finally still clears probing.
                                        throw error
                                    } catch (_: Exception) {
                                        // Any other failure drops this round entirely and keeps
                                        // the previous latency map.
                                        probeError.value = "Не удалось измерить задержку"
                                    } finally {
                                        probing.value = false
                                    }
                                }
                            },
                            modifier = Modifier.testTag("probeLatency"),
                            enabled = !probing.value,
                        ) { Text(if (probing.value) "Проверяю задержку…" else "Проверить задержку") }
                    }
                    if (probeError.value.isNotBlank()) Text(probeError.value, color = BrandRed, style = MaterialTheme.typography.bodySmall)
                }
                // Only this card depends on selfUpdateEnabled; the connect-time prompt at the
                // bottom is driven by its own flag.
                if (selfUpdateEnabled) {
                    Section("Обновление приложения") {
                        clientUpdate.release?.let { release ->
                            Text("Версия ${release.versionName}", color = BrandText)
                            if (release.notes.isNotBlank()) Text(release.notes, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        if (clientUpdate.message.isNotBlank()) Text(clientUpdate.message, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                        // Example: a progress percent of 50 becomes 0.5f; no bar is drawn while
                        // progress is null.
                        clientUpdate.progress?.let { progress ->
                            LinearProgressIndicator({ progress.percent / 100f }, Modifier.fillMaxWidth(), color = BrandCyan)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled while a check or a download runs, so a new check cannot
                            // start over a download.
                            TextButton(
                                onCheckClientUpdate,
                                Modifier.testTag("checkUpdate"),
                                enabled = !clientUpdate.checking && !clientUpdate.downloading,
                            ) { Text(if (clientUpdate.checking) "Проверяю…" else "Проверить обновления") }
                            // Install appears only once a release is known and stays disabled
                            // during the download.
                            if (clientUpdate.release != null) {
                                Button(onInstallClientUpdate, Modifier.testTag("installUpdate"), enabled = !clientUpdate.downloading) { Text("Установить") }
                            }
                        }
                    }
                }
            }

            TunnelTab.ACCESS -> TabColumn {
                // Access settings can be changed only in statuses that canEditAccess allows; in
                // any other status an action waits in pending.
                val canEdit = TunnelUiLogic.canEditAccess(status)
                // Which inline form is open, EDIT or PAIR; pressing the same button again closes
                // it, and pressing the other switches forms.
                var form by remember { mutableStateOf<PendingAccessAction?>(null) }
                // Holds an action asked for while editing was blocked; it drives the stop dialog
                // and runs once editing becomes possible.
                var pending by remember { mutableStateOf<PendingAccessAction?>(null) }
                // Runs an action at once with no canEdit check; buttons go through request, which
                // adds the check.
                val run: (PendingAccessAction) -> Unit = { action ->
                    when (action) {
                        PendingAccessAction.EDIT, PendingAccessAction.PAIR -> form = if (form == action) null else action
                        PendingAccessAction.SCAN -> onScanQr()
                        PendingAccessAction.GALLERY -> onPickQrFromGallery()
                        PendingAccessAction.REFRESH -> onCheckServer()
                        PendingAccessAction.CHANGE_ACCOUNT -> onChangeAccount()
                    }
                }
                // While the VPN runs an access action waits here, and runs once the VPN has stopped.
                LaunchedEffect(canEdit) {
                    // The effect restarts on every change of canEdit; pending is cleared before
                    // run, so the queued action runs once, and an EDIT or PAIR action opens its
                    // form from here.
                    if (canEdit) pending?.let { action ->
                        pending = null
                        run(action)
                    }
                }
                // Example: during a session a tap on Scan sets pending to SCAN and shows the
                // dialog; after the VPN stops, canEdit turns true and the effect calls onScanQr. A
                // later request replaces an earlier pending one.
                val request: (PendingAccessAction) -> Unit = { action -> if (canEdit) run(action) else pending = action }
                Section("Доступ") {
                    // A blank host label shows a dash instead of an empty value.
                    Text("Сервер: ${TunnelUiLogic.hostLabel(serviceUrl).ifBlank { "—" }}", color = BrandText)
                    // Only the masked form of the token is ever shown; a blank result reads as not
                    // configured.
                    Text("Ключ: ${TunnelUiLogic.maskToken(token).ifBlank { "не настроен" }}", color = BrandTextSecondary)
                    if (!canEdit) {
                        Text("Сначала остановите VPN, затем можно изменить настройки доступа.", color = BrandAmber, style = MaterialTheme.typography.bodySmall)
                    }
                    if (accountActionBusy) Text("Подождите…", color = BrandCyan, style = MaterialTheme.typography.bodySmall)
                    Column {
                        OutlinedButton({ request(PendingAccessAction.SCAN) }, Modifier.testTag("scanQr")) { Text("Сканировать QR") }
                        OutlinedButton({ request(PendingAccessAction.GALLERY) }, Modifier.testTag("pickQrGallery")) { Text("QR из галереи") }
                        OutlinedButton({ request(PendingAccessAction.PAIR) }, Modifier.testTag("pair")) { Text("Код с сайта / вход") }
                        OutlinedButton({ request(PendingAccessAction.EDIT) }, Modifier.testTag("editAccess")) { Text("Ввести вручную") }
                        OutlinedButton({ request(PendingAccessAction.REFRESH) }, Modifier.testTag("checkServer")) { Text("Обновить настройки") }
                        // Of these buttons only Change account is disabled while
                        // accountActionBusy.
                        OutlinedButton(
                            { request(PendingAccessAction.CHANGE_ACCOUNT) },
                            Modifier.testTag("changeAccount"),
                            enabled = !accountActionBusy,
                        ) { Text("Сменить аккаунт") }
                    }
                }
                // The URL draft starts from serviceUrl and resets whenever serviceUrl changes; the
                // access draft starts empty each time the form opens, because closing it drops
                // this state.
                if (form == PendingAccessAction.EDIT) {
                    Section("Ручная настройка") {
                        var url by remember(serviceUrl) { mutableStateOf(serviceUrl) }
                        var access by remember { mutableStateOf("") }
                        // Holds the text returned by onSaveManualSettings; null means the last
                        // apply succeeded or none has been tried.
                        var error by remember { mutableStateOf<String?>(null) }
                        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth().testTag("serviceUrlField"), label = { Text("Адрес сервиса") }, singleLine = true)
                        OutlinedTextField(access, { access = it }, Modifier.fillMaxWidth().testTag("accessField"), label = { Text("Ключ или ссылка доступа") }, singleLine = true)
                        error?.let { Text(it, color = BrandRed, style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Saves only the trimmed URL and keeps the form open.
                            TextButton({ onSaveServiceUrl(url.trim()) }, Modifier.testTag("saveServiceUrl")) { Text("Сохранить адрес") }
                            // Both fields are trimmed; a null return closes the form, and any
                            // other return stays under the fields as the error. Enabled only when
                            // the access field is not blank.
                            Button(
                                onClick = {
                                    error = onSaveManualSettings(url.trim(), access.trim())
                                    if (error == null) form = null
                                },
                                modifier = Modifier.testTag("saveAccess"),
                                enabled = access.isNotBlank(),
                            ) { Text("Применить") }
                        }
                    }
                }
                // The code, email and password drafts live only while this form is open and are
                // cleared when it closes or the tab changes.
                if (form == PendingAccessAction.PAIR) {
                    Section("Добавить устройство") {
                        var code by remember { mutableStateOf("") }
                        var email by remember { mutableStateOf("") }
                        var password by remember { mutableStateOf("") }
                        Text("Код с сайта (123456-654321) или код компьютера (CPS-…)", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth().testTag("pairCodeField"), label = { Text("Код") }, singleLine = true)
                        // The code is trimmed; the button waits for a non-blank code and no busy
                        // account action.
                        Button(
                            { onPairOrApproveByCode(code.trim()) },
                            Modifier.testTag("pairByCode"),
                            enabled = !accountActionBusy && code.isNotBlank(),
                        ) { Text("Подтвердить код") }
                        HorizontalDivider(color = BrandBorder)
                        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth().testTag("emailField"), label = { Text("Email") }, singleLine = true)
                        OutlinedTextField(
                            password,
                            { password = it },
                            Modifier.fillMaxWidth().testTag("passwordField"),
                            label = { Text("Пароль") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        // The email is trimmed but the password is passed exactly as typed; this
                        // button waits only on accountActionBusy.
                        Button(
                            { onPairWithPassword(email.trim(), password) },
                            Modifier.testTag("pairWithPassword"),
                            enabled = !accountActionBusy,
                        ) { Text("Войти") }
                    }
                }
                // This card and AccountDevicesSection both appear only with the external account
                // portal enabled.
                if (externalAccountPortalEnabled) {
                    Section("Аккаунт") {
                        tunnel.account?.accountEmail?.takeIf { it.isNotBlank() }?.let { Text(it, color = BrandText) }
                        Column {
                            OutlinedButton(onOpenAccountPortal, Modifier.testTag("openCabinet"), enabled = !accountActionBusy) { Text("Личный кабинет") }
                            OutlinedButton(onCreateCabinetLoginCode, Modifier.testTag("cabinetLoginCode"), enabled = !accountActionBusy) { Text("Код входа") }
                            OutlinedButton(onManageExternalSubscription, Modifier.testTag("manageSubscription"), enabled = !accountActionBusy) { Text("Подписка") }
                        }
                        // Account deletion stays enabled even while accountActionBusy.
                        TextButton(onOpenAccountDeletion, Modifier.testTag("deleteAccount")) { Text("Удалить аккаунт", color = BrandRed) }
                    }
                    // onChangeAccount is passed as onCurrentDetached, so it is the same callback
                    // as the Change account button.
                    AccountDevicesSection(serviceUrl, functionUrl, token, onCurrentDetached = onChangeAccount)
                }
                if (externalPaymentsEnabled) {
                    Section("Баланс") {
                        tunnel.account?.let { Text("Баланс: ${it.balanceText()} · ${it.billingPlanLabel()}", color = BrandText) }
                        Column {
                            Button(onOpenTopUp, Modifier.testTag("topUp"), enabled = !accountActionBusy) { Text("Пополнить") }
                            OutlinedButton(onSelectPlan, Modifier.testTag("selectPlan"), enabled = !accountActionBusy) { Text("Тариф") }
                            TextButton(onRefreshPlans, Modifier.testTag("refreshPlans")) { Text("Обновить") }
                        }
                    }
                }
                if (isAdmin) {
                    Section("Биллинг (админ)") {
                        if (billing == null) {
                            Text("Нет данных", color = BrandTextSecondary)
                        } else {
                            // Locale.US fixes the format: an actualCost of 12.5 prints as 12.50
                            // with a dot, whatever the device locale.
                            Text("${billing.period} · ${String.format(Locale.US, "%.2f", billing.actualCost)} ${billing.currency}", color = BrandText)
                            Text("Трафик: ${AdminBillingUiLogic.label(billing.egress, 2)}", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                            Text("Вызовы: ${AdminBillingUiLogic.label(billing.functionCalls, 0)}", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                            Text("ГБ·ч: ${AdminBillingUiLogic.label(billing.functionGBHours, 2)}", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                            if (billing.stale) Text("Данные устарели", color = BrandAmber, style = MaterialTheme.typography.bodySmall)
                            if (billing.error.isNotBlank()) Text(billing.error, color = BrandRed, style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onRefreshAdminBilling, Modifier.testTag("refreshAdminBilling")) { Text("Обновить") }
                    }
                }
                // Shown only while an action waits and editing is still blocked; once canEdit
                // turns true the dialog leaves, even before the effect clears pending.
                if (pending != null && !canEdit) {
                    // Confirming only calls onStopVpn and leaves pending set, so the queued action
                    // runs through the effect after the stop; the button is disabled during
                    // STOPPING.
                    AlertDialog(
                        onDismissRequest = { pending = null },
                        title = { Text("Остановить VPN?") },
                        text = { Text("Сначала остановите VPN, затем можно изменить настройки доступа.") },
                        confirmButton = {
                            TextButton(onStopVpn, Modifier.testTag("stopForAccess"), enabled = status != TunnelState.Status.STOPPING) { Text("Остановить VPN") }
                        },
                        dismissButton = { TextButton({ pending = null }) { Text("Отмена") } },
                    )
                }
            }

            // Not a TabColumn: a LazyColumn cannot sit inside a verticalScroll column, so this tab
            // uses a fixed-size column and gives the list the remaining height with weight(1f).
            TunnelTab.LOGS -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Starts from a snapshot taken at first composition; the effect below keeps it
                // current.
                val events = remember { mutableStateOf(TunnelState.events()) }
                DisposableEffect(Unit) {
                    // Each event replaces the whole list with a fresh TunnelState.events() read
                    // rather than appending to it.
                    val listener = { events.value = TunnelState.events() }
                    TunnelState.addEventListener(listener)
                    // Events recorded between the first read and the registration are picked up here.
                    events.value = TunnelState.events()
                    // ListenerDisposable receives the same listener instance that was added above.
                    ListenerDisposable(listener)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onCopyDiagnostics, Modifier.testTag("copyDiagnostics")) { Text("Скопировать диагностику") }
                    TextButton(onClearLogs, Modifier.testTag("clearLogs")) { Text("Очистить") }
                }
                // Read once, so the empty check, the item count and the rows all see the same
                // list.
                val list = events.value
                if (list.isEmpty()) Text("Журнал пуст", color = BrandTextSecondary)
                // Events carry no id, so no key is given and rows are keyed by position, as in
                // items(list) { EventRow(it) }; every row has the same (null) content type.
                val eventKey: ((Any?) -> Any)? = null
                LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("events")) {
                    // The item count and the content-type lookup use the same list snapshot that
                    // EventItem reads, so each index stays inside it for this composition.
                    items(list.size, eventKey?.let { ItemKeyAt(it, list) }, ItemContentTypeAt(DefaultItemContentType, list)) { index ->
                        EventItem(index, list)
                    }
                }
            }

            TunnelTab.SETTINGS -> TabColumn {
                Section("Режим подключения") {
                    // One radio row per ConnectionMode in declaration order; the tag is mode_ plus
                    // the enum name.
                    ConnectionMode.entries.forEach { mode ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onSelectConnectionMode(mode) }.testTag("mode_${mode.name}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(connectionMode == mode, { onSelectConnectionMode(mode) })
                            Text(connectionModeLabel(mode), color = BrandText)
                        }
                    }
                }
                Section("Исключения") {
                    // Keyed on the caller's lists: removals and added prefixes stay local until
                    // Save, and a new list from the caller replaces any unsaved edits.
                    var domains by remember(userDomainExclusions) { mutableStateOf(userDomainExclusions) }
                    var prefixes by remember(userIpPrefixExclusions) { mutableStateOf(userIpPrefixExclusions) }
                    var domainInput by remember { mutableStateOf("") }
                    var prefixInput by remember { mutableStateOf("") }
                    // True while a domain add runs; it disables the add button so adds do not
                    // overlap.
                    var domainBusy by remember { mutableStateOf(false) }
                    // One error slot shared by the domain and prefix inputs; whichever acted last
                    // sets it.
                    var error by remember { mutableStateOf<String?>(null) }
                    val managedPackages = managedExclusions.enabledPackages()
                    Text("Приложения и сайты из исключений работают напрямую, вне VPN.", color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    Text("Сервер исключает", color = BrandText, fontWeight = FontWeight.SemiBold)
                    // Lists enabled server-excluded apps by display name, then enabled domains,
                    // then enabled prefixes, joined with commas; with none at all it shows a dash.
                    Text(
                        (managedExclusions.applications.filter { it.enabled }.map { it.displayName } +
                            managedExclusions.enabledDomains().map { it.domain } +
                            managedExclusions.enabledIPPrefixes().map { it.prefix }).joinToString(", ").ifBlank { "—" },
                        color = BrandTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("Приложения", color = BrandText, fontWeight = FontWeight.SemiBold)
                    launchableApps.forEach { app ->
                        val managed = app.packageName in managedPackages
                        // A package the server manages is always shown excluded with its checkbox
                        // disabled, whatever selectedApps holds; other toggles go straight to
                        // onAppsToggle without waiting for Save.
                        val excluded = managed || app.packageName in selectedApps
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(excluded, { onAppsToggle(app.packageName, it) }, Modifier.testTag("app_${app.packageName}"), enabled = !managed)
                            Column(Modifier.weight(1f)) {
                                Text(app.label, color = BrandText)
                                // The server note wins over the recommendation; an app with
                                // neither shows its package name.
                                val note = when {
                                    managed -> "исключено сервером"
                                    RecommendedAppExclusions.isRecommended(app.packageName) -> "рекомендуется исключить"
                                    else -> app.packageName
                                }
                                Text(note, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    TextButton(onResetApps, Modifier.testTag("resetApps")) { Text("Сбросить приложения") }
                    Text("Сайты", color = BrandText, fontWeight = FontWeight.SemiBold)
                    domains.forEach { domain ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(domain.domain, Modifier.weight(1f), color = BrandText)
                            // Removal changes only the local list; the caller learns of it through
                            // onSaveExclusions.
                            TextButton({ domains = domains - domain }, Modifier.testTag("removeDomain_${domain.domain}")) { Text("Удалить") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(domainInput, { domainInput = it }, Modifier.weight(1f).testTag("domainField"), label = { Text("example.com") }, singleLine = true)
                        TextButton(
                            onClick = {
                                scope.launch {
                                    domainBusy = true
                                    try {
                                        // The suspending add returns an error text or null, and
                                        // null clears the input. The local domains list is not
                                        // changed here, so the new domain appears only when
                                        // userDomainExclusions changes, which also resets unsaved
                                        // removals.
                                        error = onAddUserDomainExclusion(domainInput.trim())
                                        if (error == null) domainInput = ""
                                    } finally {
                                        // Busy is cleared even when the add throws or is
                                        // cancelled.
                                        domainBusy = false
                                    }
                                }
                            },
                            modifier = Modifier.testTag("addDomain"),
                            enabled = !domainBusy && domainInput.isNotBlank(),
                        ) { Text("Добавить") }
                    }
                    Text("IP-адреса", color = BrandText, fontWeight = FontWeight.SemiBold)
                    prefixes.forEach { prefix ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(prefix, Modifier.weight(1f), color = BrandText)
                            TextButton({ prefixes = prefixes - prefix }, Modifier.testTag("removePrefix_$prefix")) { Text("Удалить") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(prefixInput, { prefixInput = it }, Modifier.weight(1f).testTag("prefixField"), label = { Text("10.0.0.0/8") }, singleLine = true)
                        TextButton(
                            onClick = {
                                val prefix = prefixInput.trim()
                                if (IpPrefixPolicy.isValidPrefix(prefix)) {
                                    // Example: a valid prefix already in the list only clears the
                                    // input and the error; an invalid one keeps the input and sets
                                    // the error.
                                    if (prefix !in prefixes) prefixes = prefixes + prefix
                                    prefixInput = ""
                                    error = null
                                } else {
                                    error = "Неверный IP-префикс, например 10.0.0.0/8"
                                }
                            },
                            modifier = Modifier.testTag("addPrefix"),
                            enabled = prefixInput.isNotBlank(),
                        ) { Text("Добавить") }
                    }
                    error?.let { Text(it, color = BrandRed, style = MaterialTheme.typography.bodySmall) }
                    Column {
                        // Saves selectedApps as the caller supplies it together with the local
                        // domain and prefix drafts.
                        Button({ onSaveExclusions(selectedApps, domains, prefixes) }, Modifier.testTag("saveExclusions")) { Text("Сохранить") }
                        TextButton(onCopyUserDomains, Modifier.testTag("copyDomains")) { Text("Скопировать сайты") }
                        TextButton(onCopyUserPrefixes, Modifier.testTag("copyPrefixes")) { Text("Скопировать IP") }
                    }
                }
                Section("Доверенные Wi-Fi") {
                    SwitchRow("Пауза VPN в доверенных Wi-Fi", trustedWifiEnabled, "trustedWifi", onTrustedWifiToggle)
                    // A null SSID, unknown or not readable, shows as a dash.
                    Text("Текущая сеть: ${currentWifiSsid ?: "—"}", color = BrandTextSecondary)
                    if (!trustedWifiSsidAccessReady) {
                        Text("Чтобы видеть имя Wi-Fi, нужен доступ к местоположению.", color = BrandAmber, style = MaterialTheme.typography.bodySmall)
                        OutlinedButton(onRequestWifiPermissions, Modifier.testTag("wifiPermissions")) { Text("Разрешить") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onTrustCurrentWifi, Modifier.testTag("trustCurrentWifi")) { Text("Доверять этой сети") }
                        TextButton(onRefreshTrustedWifi, Modifier.testTag("refreshWifi")) { Text("Обновить") }
                    }
                    // Sorting gives the trusted networks the same order on every composition.
                    trustedWifiSsids.sorted().forEach { ssid ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ssid, Modifier.weight(1f), color = BrandText)
                            TextButton({ onRemoveTrustedWifi(ssid) }, Modifier.testTag("removeWifi_$ssid")) { Text("Удалить") }
                        }
                    }
                }
                Section("Контроль сети") {
                    SwitchRow("Автопроверка мобильной сети", networkMonitorEnabled, "networkMonitor", onNetworkMonitorToggle)
                    Text(networkAccess.message, color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    if (networkAccess.monitoring) {
                        // The stable mode is shown when known, otherwise the raw mode.
                        Text(NetworkAccessUiLogic.modeText(networkAccess.stableMode ?: networkAccess.rawMode), color = BrandText)
                    }
                    // Seconds become milliseconds as a Long, for example 5 gives 5_000; the L
                    // suffix makes the multiplication Long.
                    Text(NetworkAccessUiLogic.monitorDescription(networkConfirmSeconds * 1_000L), color = BrandTextSecondary, style = MaterialTheme.typography.bodySmall)
                    Column {
                        // One radio per allowed value; a stored value outside ALLOWED_SECONDS
                        // leaves all of them unselected.
                        NetworkConfirmSetting.ALLOWED_SECONDS.forEach { seconds ->
                            Row(
                                Modifier.clickable { onNetworkConfirmSecondsChange(seconds) }.testTag("confirm_$seconds"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(networkConfirmSeconds == seconds, { onNetworkConfirmSecondsChange(seconds) })
                                Text(NetworkConfirmSetting.label(seconds), color = BrandText)
                            }
                        }
                    }
                    SwitchRow("Уведомлять о смене режима сети", networkModeNotifications, "modeNotifications", onNetworkModeNotificationsToggle)
                }
                Section("Приложение") {
                    SwitchRow("Трафик в уведомлении VPN", showTrafficNotification, "trafficNotification", onShowTrafficNotificationChange)
                    SwitchRow("Расширенный режим", advancedMode, "advancedMode", onAdvancedModeToggle)
                    // The version line carries a test tag so its text can be checked.
                    Text("Версия $appVersion", Modifier.testTag("appVersion"), color = BrandTextSecondary)
                    TextButton(onOpenAppSettings, Modifier.testTag("appSettings")) { Text("Настройки Android для приложения") }
                }
            }
        }
    }
    // Drawn outside the tab column, so it covers whatever tab is open, and it depends only on
    // showClientUpdateConnectPrompt, not on selfUpdateEnabled.
    if (showClientUpdateConnectPrompt) {
        // There is no dismiss: the connection waits for one of the three choices.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Доступно обновление") },
            text = { Text(clientUpdate.release?.let { "Версия ${it.versionName}. Обновить перед подключением?" } ?: "Обновить перед подключением?") },
            confirmButton = {
                TextButton(onInstallUpdateFromConnectPrompt, Modifier.testTag("promptInstall")) { Text("Обновить") }
            },
            dismissButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Both postpone choices sit in the dismiss slot, stacked right-aligned under
                    // each other.
                    TextButton(onRemindUpdateAtNextConnect, Modifier.testTag("promptNextConnect")) { Text("При следующем подключении") }
                    TextButton(onRemindUpdateInHour, Modifier.testTag("promptInHour")) { Text("Через час") }
                }
            },
        )
    }
}

/** One log line: local time, source and status, then the provider-neutral message. */
@Composable
fun EventRow(event: TunnelState.Event) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // A new SimpleDateFormat per row, in Locale.US with the device's default time zone, gives
        // a 24-hour time such as 13:05:09.
        Text(
            "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(event.timestampMillis))} · ${event.source} · ${TunnelUiLogic.statusText(event.status)}",
            color = BrandTextSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
        // The message passes through providerNeutralText, as the transport name does on the home
        // tab.
        Text(TunnelUiLogic.providerNeutralText(event.message), color = BrandText, style = MaterialTheme.typography.bodySmall)
        // The divider uses the border color at 60% alpha, lighter than Section borders.
        HorizontalDivider(Modifier.padding(top = 4.dp), color = BrandBorder.copy(alpha = .6f))
    }
}

/**
 * Scrolling body for HOME, ACCESS and SETTINGS, with 16 dp padding and 12 dp between cards;
 * content must not hold a lazy list.
 */
@Composable
private fun TabColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Card with a title line and 6 dp between its children; every card on the screen shares this shape
 * and color.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = BrandSurfaceSoft),
        border = BorderStroke(1.dp, BrandBorder.copy(alpha = .92f)),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = BrandText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * The test tag sits on the Switch, and only the switch toggles; the label beside it is not
 * clickable.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = BrandText)
        Switch(checked, onChange, Modifier.testTag(tag))
    }
}

/**
 * The when covers every TunnelTab with no else, so a new entry will not compile until it has a
 * label here.
 */
private fun tabLabel(tab: TunnelTab): String = when (tab) {
    TunnelTab.HOME -> "Главная"
    TunnelTab.ACCESS -> "Доступ"
    TunnelTab.LOGS -> "Журнал"
    TunnelTab.SETTINGS -> "Настройки"
}

/**
 * Same exhaustive form as tabLabel; the settings list shows these labels in the enum's declaration
 * order.
 */
private fun connectionModeLabel(mode: ConnectionMode): String = when (mode) {
    ConnectionMode.AUTO -> "Авто"
    ConnectionMode.DIRECT_ONLY -> "Только напрямую"
    ConnectionMode.RELAY_ONLY -> "Только через резервный канал"
}
