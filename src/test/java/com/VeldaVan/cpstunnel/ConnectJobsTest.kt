package com.VeldaVan.cpstunnel

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Looper
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.updates.ClientUpdateStore
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.ServiceHost
import com.VeldaVan.cpstunnel.vpn.TunnelState
import com.VeldaVan.cpstunnel.vpn.TunnelState.Status
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.FdProtectorStandIn
import stubs.HevTunnelStandIn
import stubs.PhysicalNetworkStandIn
import stubs.TunDescriptorStandIn
import stubs.VpnBuilderStandIn

/** J1 connect, J2 stop, J3 reconnect, J4 connect anyway on a trusted Wi-Fi, J33 the service actions the activity sends. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HevTunnelStandIn::class, VpnBuilderStandIn::class, TunDescriptorStandIn::class, FdProtectorStandIn::class, PhysicalNetworkStandIn::class])
class ConnectJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = AppHarness()
    /**
     * Receives the service starts the activity requests and runs the service; it is closed before
     * the app, so the service stops first.
     */
    private val host = ServiceHost()
    private val settings get() = app.activity.settings
    private val status get() = TunnelState.current().status

    /** Android has no VPN consent from the app yet: prepare() returns its consent dialog. */
    @Before
    fun consentNotGivenYet() = ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))

    @After
    fun close() {
        // try/finally closes the app even when closing the service host throws.
        try {
            host.close()
        } finally {
            app.close()
        }
    }

    private fun start(before: (VpnConfigStore) -> Unit = {}) {
        app.launch(beforeStart = before)
        assertTrue(app.settle { settings.token.isNotBlank() && app.activity.nodePolicyState.value != null })
        // Skips onboarding, which would otherwise cover the home screen.
        app.click("onboardingSkip")
    }

    /**
     * Returns the latest alert dialog after checking that it is showing and is the VPN disclosure.
     */
    private fun disclosure(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog?.isShowing == true)
        assertEquals("Как Tunnelia использует VPN", shadowOf(dialog).title)
        return dialog
    }

    private fun answer(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        app.settle()
    }

    private fun screenShows(vararg texts: String) = app.settle { app.texts().containsAll(texts.toList()) }

    /** The service start the activity asked Android for is delivered; returns its action. */
    private fun requested(): String? {
        // Waiting on the peeked start proves the activity asked for it; if it never comes, the
        // failure prints the screen's texts.
        assertTrue(app.texts().toString(), app.settle { shadowOf(context).peekNextStartedService() != null })
        return host.startRequested()
    }

    /** Android's VPN consent dialog, answered by the host; once given, prepare() asks no more. */
    private fun consent(result: Int) {
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("com.android.vpndialogs.ConfirmDialog", consent.intent.component?.className)
        // No service may be requested before Android's consent is answered.
        assertNull(shadowOf(context).peekNextStartedService())
        shadowOf(app.activity).receiveResult(consent.intent, result, null)
        // A null from prepare() means consent was given, so later connects skip the consent
        // dialog.
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
    }

    private fun connect() {
        app.click("power")
        answer(disclosure(), DialogInterface.BUTTON_POSITIVE)
        consent(Activity.RESULT_OK)
        assertEquals(CpsVpnService.ACTION_START, requested())
        host.awaitStatus(Status.CONNECTED)
        assertTrue(screenShows("Подключено"))
    }

    @Test
    fun powerShowsDisclosureAsksAndroidAndConnectsWithNodeAndTraffic() {
        start()
        // The last update check is older than two minutes: connecting checks again, and goes on.
        ClientUpdateStore(context).lastCheckAtMillis = System.currentTimeMillis() - 3 * 60_000L
        app.stub.publishRelease(1000, "9.9", ByteArray(1))
        app.click("power")
        // The connecting state shows before the disclosure is answered, and the update check
        // completes meanwhile.
        assertTrue(screenShows("Подключение…", "Остановить"))
        assertTrue(app.settle { app.activity.clientUpdateState.value.release?.versionName == "9.9" })
        answer(disclosure(), DialogInterface.BUTTON_POSITIVE)
        // Accepting stores this flag, which keeps the disclosure from being shown again.
        assertTrue(context.getSharedPreferences("vpn_disclosure", 0).getBoolean("vpn_disclosure_accepted_v1", false))
        consent(Activity.RESULT_OK)
        assertEquals(CpsVpnService.ACTION_START, requested())
        host.awaitStatus(Status.CONNECTED)
        // A flow to this endpoint goes through the tunnel. The far end first sends "H", then
        // echoes "ping".
        HevTunnelStandIn.openFlow(Endpoint("198.51.100.7", 443)).use { flow ->
            assertEquals("H", String(flow.receive(1)))
            flow.send("ping".toByteArray())
            assertEquals("ping", String(flow.receive(4)))
        }
        // The counters follow from that flow: 1 + 4 = 5 bytes down, 4 bytes up.
        assertTrue(app.texts().toString(), screenShows("Подключено", "Отключить", "Сервер: Авто: Германия", "↓ 5 Б · ↑ 4 Б"))
        assertTrue(settings.vpnDesiredEnabled)
    }

    @Test
    fun declinedDisclosureOrVpnConsentStartsNoService() {
        start()
        app.click("power")
        // Declining the disclosure ends the attempt before Android is asked, so no consent dialog
        // is pending.
        answer(disclosure(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Status.DISCONNECTED, status)
        assertTrue(screenShows("Подключение отменено", "Подключить"))
        app.click("power")
        answer(disclosure(), DialogInterface.BUTTON_POSITIVE)
        // A refused consent leads to the error screen with a retry button, and leaves the
        // desired-on flag false.
        consent(Activity.RESULT_CANCELED)
        assertTrue(screenShows("Ошибка", "Android не выдал разрешение VPN", "Повторить"))
        assertFalse(settings.vpnDesiredEnabled)
        assertNull(shadowOf(context).peekNextStartedService())
        // "Повторить" asks Android again; the disclosure, accepted, is not shown again.
        app.click("power")
        // prepare() still returns the consent intent, because consent was refused earlier.
        consent(Activity.RESULT_OK)
        assertEquals(CpsVpnService.ACTION_START, requested())
        host.awaitStatus(Status.CONNECTED)
    }

    @Test
    fun updateCheckWhileConnectedGoesThroughTheLocalCarrier() {
        start()
        connect()
        app.stub.publishRelease(1000, "9.9", ByteArray(1))
        // While the tunnel is up, the update check still reaches the stub and reports the newer
        // version.
        app.click("checkUpdate")
        assertTrue(app.settle { app.activity.clientUpdateState.value.message == "Доступно обновление 9.9" })
    }

    @Test
    fun powerStopsTheConnectedTunnel() {
        start()
        connect()
        app.click("power")
        // The state turns STOPPING at once, before the service has handled the stop.
        assertEquals(Status.STOPPING, status)
        assertTrue(screenShows("Остановка…", "Останавливаю VPN…"))
        assertEquals(CpsVpnService.ACTION_STOP, requested())
        host.awaitStatus(Status.DISCONNECTED)
        assertTrue(screenShows("Отключено", "VPN отключён", "Подключить"))
        assertFalse(settings.vpnDesiredEnabled)
        // The service ended itself with stopSelf rather than being stopped from outside.
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun reconnectStopsThenStartsOnceDisconnectedWithoutAskingAgain() {
        start()
        connect()
        app.click("reconnect")
        assertTrue(screenShows("Остановка…", "Останавливаю текущий туннель для переподключения…"))
        // Reconnect sends only a stop first.
        assertEquals(CpsVpnService.ACTION_STOP, requested())
        // The start follows the service's DISCONNECTED; the consent given once is not asked again.
        assertEquals(CpsVpnService.ACTION_START, requested())
        // No disclosure dialog comes back for the second start.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        host.awaitStatus(Status.CONNECTED)
        assertTrue(screenShows("Подключено"))
        // Nothing beyond the stop and one start was requested.
        assertNull(shadowOf(context).peekNextStartedService())
    }

    @Test
    fun secondTapWithinFiveSecondsConnectsAnywayOnTrustedWifi() {
        // Android requires this permission and location turned on before an app can read the
        // connected Wi-Fi's name.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Set before launch, so the trusted list applies from the first connect.
        start { it.trustedWifiEnabled = true; it.trustedWifiSsids = setOf("Home") }
        app.click("power")
        answer(disclosure(), DialogInterface.BUTTON_POSITIVE)
        consent(Activity.RESULT_OK)
        assertEquals("VPN на паузе в доверенной Wi-Fi «Home». Нажмите ещё раз — Подключить всё равно.", ShadowToast.getTextOfLatestToast())
        // The first tap still sends a normal start; the service then pauses on the trusted network
        // instead of connecting.
        assertEquals(CpsVpnService.ACTION_START, requested())
        host.await { TunnelState.current().trustedWifiPausedSsid == "Home" }
        assertTrue(screenShows("VPN на паузе в доверенной Wi-Fi «Home»", "Доверенная Wi-Fi. Нажмите ещё раз — Подключить всё равно."))
        // After five seconds a tap is a first tap again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        app.click("power")
        // Outside the five-second window, this tap counts as a first tap and sends a plain start.
        assertEquals(CpsVpnService.ACTION_START, requested())
        app.click("power")
        // A second tap within five seconds overrides the pause with the force action.
        assertEquals(CpsVpnService.ACTION_FORCE_START_TRUSTED_WIFI, requested())
        host.awaitStatus(Status.CONNECTED)
        // Forcing the connection clears the paused SSID.
        assertEquals("", TunnelState.current().trustedWifiPausedSsid)
        assertTrue(screenShows("Подключено"))
    }

    @Test
    fun settingsChangedWhileConnectedReachTheServiceAsItsActions() {
        // Registered as a launcher activity in the package manager, so it appears in the app
        // exclusion list under the tag app_org.example.browser.
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        start()
        connect()
        // A server picked on the screen: the tunnel moves to it.
        app.click("node_nl-1")
        // A node picked while connected reaches the service as a node-policy refresh.
        assertEquals(CpsVpnService.ACTION_REFRESH_NODE_POLICY, requested())
        host.await { TunnelState.current().activeNodeId == "nl-1" }
        assertTrue(screenShows("Сервер: Нидерланды"))
        // A site excluded: its flows leave through the physical network.
        val direct = host.server("D")
        app.click("tab_SETTINGS")
        app.type("domainField", "bypass.example")
        app.click("addDomain")
        assertEquals(CpsVpnService.ACTION_REFRESH_DOMAIN_POLICY, requested())
        // Retries until a flow to a subdomain of the excluded domain reads "D" from the direct
        // server; runCatching swallows failures while the policy is still being applied.
        host.await { runCatching { HevTunnelStandIn.openFlow(Endpoint("cdn.bypass.example", direct)).use { String(it.receive(1)) } }.getOrNull() == "D" }
        // An app excluded: the TUN is rebuilt without it.
        assertFalse("disallow org.example.browser" in VpnBuilderStandIn.established)
        app.click("app_org.example.browser")
        app.click("saveExclusions")
        assertEquals(CpsVpnService.ACTION_RECONFIGURE_EXCLUSIONS, requested())
        host.await { "disallow org.example.browser" in VpnBuilderStandIn.established }
        // Waits for the tunnel to be connected again after the rebuild before taking the next
        // action.
        host.awaitStatus(Status.CONNECTED)
        // The mobile-network monitor switched on and off.
        app.click("networkMonitor")
        assertEquals(CpsVpnService.ACTION_RECONFIGURE_MONITOR, requested())
        // The same control toggles: switching on sends reconfigure, switching off sends disable.
        app.click("networkMonitor")
        assertEquals(CpsVpnService.ACTION_DISABLE_MONITOR, requested())
        // This Wi-Fi trusted: the service pauses the tunnel.
        app.click("trustCurrentWifi")
        assertEquals(CpsVpnService.ACTION_RECONFIGURE_TRUSTED_WIFI, requested())
        host.await { TunnelState.current().trustedWifiPausedSsid == "Home" }
        // A tunnel paused on trusted Wi-Fi reports DISCONNECTED.
        assertEquals(Status.DISCONNECTED, status)
    }
}
