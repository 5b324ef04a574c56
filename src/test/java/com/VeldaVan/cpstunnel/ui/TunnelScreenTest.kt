/*
 * Composes TunnelScreen alone in a bare ComponentActivity, with fixed inputs and callbacks that
 * only add a name to calls, then drives it through its Compose semantics tree: it finds nodes by
 * test tag, fires their click or set-text action and checks the recorded calls. status and prompt
 * are Compose state, so a test changes them and then runs idle() to recompose. idle() has to
 * follow each action, as it runs the main looper and forces layout, which composes lazy rows and
 * dialogs before the next lookup. assertCalls() clears the list, so each check covers only the
 * actions since the one before.
 */
package com.VeldaVan.cpstunnel.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.VeldaVan.cpstunnel.apps.LaunchableApp
import com.VeldaVan.cpstunnel.config.ConnectionMode
import com.VeldaVan.cpstunnel.exclusions.ManagedExclusionPolicy
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode
import com.VeldaVan.cpstunnel.ui.theme.CPSTunnelTheme
import com.VeldaVan.cpstunnel.updates.ClientUpdateRelease
import com.VeldaVan.cpstunnel.updates.ClientUpdateStatus
import com.VeldaVan.cpstunnel.vpn.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Composes TunnelScreen in a bare activity and drives it through its semantics tree by test tag. */
@RunWith(RobolectricTestRunner::class)
class TunnelScreenTest {
    /**
     * A fresh activity for each test, since JUnit builds a new instance per test method.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    /**
     * Read inside setContent, so setting status.value recomposes the screen with a new tunnel
     * snapshot.
     */
    private val status = mutableStateOf(TunnelState.Status.DISCONNECTED)
    /**
     * Drives the connect-time update prompt in the same way.
     */
    private val prompt = mutableStateOf(false)

    // Lazy rows are composed in the layout pass, which Robolectric does not draw, so it is run here.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Adds the latest dialog's window only while it is showing, so buttons in open dialogs are
     * found and those of closed ones are not.
     */
    private fun roots() = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        .mapNotNull(::composeRoot)

    /**
     * Depth-first search; returns the first view in the tree that is a Compose root, or null when
     * there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        // Walks the unmerged tree, so tags on children of merged nodes can still be found.
        fun flat(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flat)
        return roots().flatMap { flat(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun node(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: throw AssertionError("no node tagged $tag")

    private fun click(vararg tags: String) = tags.forEach { tag ->
        node(tag).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(tag: String, text: String) {
        // Replaces the field's whole text, as typing into an empty field would.
        node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Gathers every node's Text property, so texts in separate nodes stay separate strings.
     */
    private fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

    private fun show() {
        // Node n1 has an address and latency is probed only for it; r1 is a Russia node whose
        // selection the HOME test checks.
        val policy = NodePolicy(
            1, true, false, "automatic", "", "n1",
            listOf(NodePolicyNode("n1", "Нидерланды", "NL", "203.0.113.1:443", "", "ok", true), NodePolicyNode("r1", "Москва", "RU", "", "", "ok", true, isRussia = true)),
            emptyList(),
        )
        // Returns a callback that only records name, so the order of calls can be checked.
        val cb = { name: String -> { calls += name } }
        activity.setContent {
            CPSTunnelTheme {
                // Latency probing returns 42 for n1 and -1 for every other node, giving one text
                // ending in 42 and one no-answer text.
                TunnelScreen(
                    "https://api.service.example", "", "token-0123456789abcdef", "Готово", "1.0",
                    TunnelState.Snapshot(status.value, message = "Недостаточно средств"), false, NetworkAccessState.Snapshot(), false,
                    ConnectionMode.DIRECT_ONLY, policy, listOf(LaunchableApp("ru.ok.android", "OK")), emptySet(), ManagedExclusionPolicy.BOOTSTRAP,
                    emptyList(), emptyList(), false, false, false, setOf("Home"), "Home", false, false, false, 30, true, null,
                    ClientUpdateStatus(release = ClientUpdateRelease(1, 2, "1.1", "", 0, false, "", "", "")), true, true, true, prompt.value, false,
                    onCheckClientUpdate = cb("checkUpdate"), onCopyUserDomains = cb("copyDomains"), onCopyUserPrefixes = cb("copyPrefixes"),
                    onSaveServiceUrl = { calls += "url $it" }, onSaveManualSettings = { url, access -> calls += "manual $url $access"; null },
                    onCheckServer = cb("checkServer"), onSelectPlan = cb("selectPlan"), onManageExternalSubscription = cb("subscription"),
                    onRefreshPlans = cb("refreshPlans"), onOpenAccountPortal = cb("cabinet"), onShowTrafficNotificationChange = { calls += "traffic $it" },
                    onNetworkMonitorToggle = { calls += "monitor $it" }, onSelectConnectionMode = { calls += "mode $it" },
                    onAppsToggle = { pkg, excluded -> calls += "app $pkg $excluded" }, onAddUserDomainExclusion = { calls += "domain $it"; null },
                    onSaveExclusions = { apps, domains, prefixes -> calls += "save $apps $domains $prefixes" },
                    onNetworkModeNotificationsToggle = { calls += "modeNotifications $it" }, onAdvancedModeToggle = { calls += "advanced $it" },
                    onTrustedWifiToggle = { calls += "trustedWifi $it" }, onTrustCurrentWifi = cb("trustCurrent"), onRemoveTrustedWifi = { calls += "removeWifi $it" },
                    onCompleteOnboarding = cb("onboardingDone"), onNetworkConfirmSecondsChange = { calls += "confirm $it" },
                    onRefreshQuota = cb("refreshQuota"), onRequestVpnPermission = cb("start"), onRequestWifiPermissions = cb("wifiPermissions"),
                    onResetApps = cb("resetApps"), onRefreshTrustedWifi = cb("refreshWifi"), onRefreshAdminBilling = cb("adminBilling"),
                    onStopVpn = cb("stop"), onOpenAppSettings = cb("appSettings"), onReconnect = cb("reconnect"), onScanQr = cb("scanQr"),
                    onPickQrFromGallery = cb("gallery"), onPairOrApproveByCode = { calls += "code $it" },
                    onPairWithPassword = { email, password -> calls += "password $email $password" }, onChangeAccount = cb("changeAccount"),
                    onCreateCabinetLoginCode = cb("loginCode"), onOpenAccountDeletion = cb("deletion"), onOpenTopUp = cb("topUp"),
                    onSelectNode = { mode, id -> calls += "node $mode $id" }, onProbeNodeLatency = { if (it.id == "n1") 42L else -1L },
                    onInstallClientUpdate = cb("install"), onInstallUpdateFromConnectPrompt = cb("promptInstall"),
                    onRemindUpdateAtNextConnect = cb("promptNext"), onRemindUpdateInHour = cb("promptHour"),
                    onClearLogs = cb("clearLogs"), onCopyDiagnostics = cb("copyDiagnostics"),
                )
            }
        }
        idle()
    }

    private fun assertCalls(vararg expected: String) {
        // Clears the list after the check.
        assertEquals(expected.toList(), calls.toList())
        calls.clear()
    }

    @Test
    fun homeOnboardingAndUpdatePromptReachTheirCallbacks() {
        show()
        assertTrue(texts().containsAll(listOf("Отключено", "Подключить", "Готово")))
        // Each primary button moves onboarding a step: after three, SETTINGS is the selected tab
        // and the fourth leaves ACCESS selected.
        click("onboardingPrimary", "onboardingPrimary", "onboardingPrimary")
        node("tab_SETTINGS").also { assertEquals(true, it.config[SemanticsProperties.Selected]) }
        click("onboardingPrimary")
        assertEquals(true, node("tab_ACCESS").config[SemanticsProperties.Selected])
        // probeLatency adds no entry, since its callback returns a latency instead of recording a
        // name.
        click("tab_HOME", "power", "refreshQuota", "node_r1", "node_automatic_ru", "checkUpdate", "installUpdate", "topUpOffer", "probeLatency")
        assertCalls("onboardingDone", "start", "refreshQuota", "node manual r1", "node automatic_ru null", "checkUpdate", "install", "topUp")
        assertTrue(texts().any { it.endsWith(" · 42 мс") } && texts().any { it.endsWith("нет ответа") })
        status.value = TunnelState.Status.CONNECTED
        idle()
        // While connected, power calls stop instead of start.
        click("reconnect", "power")
        prompt.value = true
        idle()
        click("promptInstall", "promptNextConnect", "promptInHour")
        assertCalls("reconnect", "stop", "promptInstall", "promptNext", "promptHour")
    }

    @Test
    fun accessActionsWaitForTheVpnToStop() {
        status.value = TunnelState.Status.CONNECTED
        show()
        // While connected, scanQr asks to stop first: stopForAccess calls stop, and the scan waits
        // for the disconnect.
        click("tab_ACCESS", "scanQr", "stopForAccess")
        assertCalls("stop")
        status.value = TunnelState.Status.DISCONNECTED
        idle()
        // The scan runs only once the status reads DISCONNECTED.
        assertCalls("scanQr")
        click("pickQrGallery", "checkServer", "changeAccount", "editAccess")
        type("accessField", "token-abcdef0123456789")
        // The first save sends the edited token as a manual setting, and a second edit followed by
        // saveServiceUrl sends the URL alone.
        click("saveAccess", "editAccess", "saveServiceUrl", "pair")
        type("pairCodeField", "123456-654321")
        type("emailField", "a@b.c")
        type("passwordField", "secret")
        click("pairByCode", "pairWithPassword", "openCabinet", "cabinetLoginCode", "manageSubscription", "deleteAccount", "topUp", "selectPlan", "refreshPlans", "refreshAdminBilling")
        assertCalls(
            "gallery", "checkServer", "changeAccount", "manual https://api.service.example token-abcdef0123456789",
            "url https://api.service.example", "code 123456-654321", "password a@b.c secret", "cabinet", "loginCode",
            "subscription", "deletion", "topUp", "selectPlan", "refreshPlans", "adminBilling",
        )
    }

    @Test
    fun logsFollowTheEventListAndSettingsSaveEdits() {
        show()
        click("tab_LOGS")
        // Recorded after the logs tab is open, so the list follows new events without reopening
        // it.
        TunnelState.recordDiagnostic("TEST", "первое событие")
        idle()
        assertTrue(texts().contains("первое событие"))
        click("copyDiagnostics", "clearLogs", "tab_SETTINGS", "mode_RELAY_ONLY", "app_ru.ok.android", "resetApps")
        type("domainField", "example.com")
        type("prefixField", "10.0.0.0/8")
        // The screen's inputs stay the same, so each toggle reports the value opposite to the one
        // it was given.
        click("addDomain", "addPrefix", "saveExclusions", "copyDomains", "copyPrefixes", "trustedWifi", "wifiPermissions", "trustCurrentWifi",
            "refreshWifi", "removeWifi_Home", "networkMonitor", "confirm_60", "modeNotifications", "trafficNotification", "advancedMode", "appSettings")
        // The app toggle goes only to its own callback, and the domain goes to
        // onAddUserDomainExclusion, so the save carries only the locally added prefix.
        assertCalls(
            "copyDiagnostics", "clearLogs", "mode RELAY_ONLY", "app ru.ok.android true", "resetApps", "domain example.com",
            "save [] [] [10.0.0.0/8]", "copyDomains", "copyPrefixes", "trustedWifi true", "wifiPermissions", "trustCurrent", "refreshWifi",
            "removeWifi Home", "monitor true", "confirm 60", "modeNotifications true", "traffic true", "advanced true", "appSettings",
        )
    }
}
