/*
 * Drives a real CpsVpnService under Robolectric through the app's SETTINGS tab and checks that
 * each change there reaches the running tunnel. Each test builds the phone's state with
 * SettingsPhone and the shadow classes, and connect() launches the app through AppHarness and
 * brings the tunnel up. Robolectric only records the services a click starts, so deliver() must
 * follow every click that sends the service an intent. An echo server is the far end of tunnelled
 * flows, and a MockWebServer answering 204 is what the network monitor probes. TunnelState,
 * NetworkAccessState and PhysicalNetworkStandIn.sites outlive a test, so close() stops the service
 * and clears the site map.
 */
package com.VeldaVan.cpstunnel

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.network.MobileAccessMode
import com.VeldaVan.cpstunnel.network.NetworkAccessState
import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.vpn.CpsVpnService
import com.VeldaVan.cpstunnel.vpn.TunnelState
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import stubs.AndroidKeyStoreStandIn
import stubs.FdProtectorStandIn
import stubs.HevTunnelStandIn
import stubs.HysteriaCoreStandIn
import stubs.PhysicalNetworkStandIn
import stubs.TunDescriptorStandIn
import stubs.VpnBuilderStandIn
import stubs.registerDevice

/** J20–J24 and advanced mode against a running CpsVpnService: what the SETTINGS tab changes reaches the tunnel. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HevTunnelStandIn::class, VpnBuilderStandIn::class, TunDescriptorStandIn::class, FdProtectorStandIn::class, PhysicalNetworkStandIn::class])
class SettingsServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = AppHarness()
    /**
     * Null until the first intent is delivered; deliver() then creates the controller and reuses
     * it, and close() only stops a service that was started.
     */
    private var service: ServiceController<CpsVpnService>? = null

    /** The far end of tunnelled flows: echoes what it gets. */
    private val egress = ServerSocket(0).also { listener ->
        thread(isDaemon = true) {
            while (true) {
                // Port 0 lets the OS pick a free port, which connect() hands to
                // HysteriaCoreStandIn.install; when close() closes the listener, accept throws,
                // runCatching turns that into null and the loop ends.
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                // One daemon thread per client, so flows echo at the same time; copyTo returns
                // when the client shuts its output, and use then closes the socket.
                thread(isDaemon = true) { runCatching { client.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    /** A web server on 127.0.0.1 standing for the sites the mobile-access monitor probes. */
    private val site = MockWebServer().apply {
        // Every request, whatever its method or path, gets an empty 204, so a probe of any host
        // mapped to site.port succeeds.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(204)
        }
        // Started here, so site.port is bound before any test reads it.
        start()
    }

    @After
    fun close() {
        service?.let {
            deliver(Intent(context, CpsVpnService::class.java).setAction(CpsVpnService.ACTION_STOP))
            await { shadowOf(it.get()).isStoppedBySelf && runCatching { Socket("127.0.0.1", 10808).close() }.isFailure }
            it.destroy()
        }
        app.close()
        egress.close()
        site.shutdown()
        // The host-to-port map is shared by every test, so entries left here would send later
        // probes to a server that has shut down.
        PhysicalNetworkStandIn.sites.clear()
    }

    /** Android's part: each intent the app sent (or [intents]) reaches the one service instance. */
    private fun deliver(vararg intents: Intent) {
        // settle() first lets the app finish the clicks that start the service; the given intents
        // go first, then each started-service intent taken from the shadow until
        // nextStartedService gives null, which ends generateSequence. The first intent builds and
        // creates the service, and later ones reuse that controller with withIntent, so every
        // command reaches one instance.
        app.settle()
        (intents.asSequence() + generateSequence { shadowOf(context).nextStartedService }).forEach { intent ->
            service = (service?.withIntent(intent) ?: Robolectric.buildService(CpsVpnService::class.java, intent).create()).startCommand(0, 1)
        }
    }

    /**
     * Settles for up to 20 000 ms until condition holds; a failure message shows the tunnel and
     * network-access snapshots as they stood.
     */
    private fun await(condition: () -> Boolean) =
        assertTrue("${TunnelState.current()} ${NetworkAccessState.current()}", app.settle(20_000, condition))

    private val tunnel get() = TunnelState.current()

    /**
     * Null when no notification with this id is posted or it has no EXTRA_TEXT.
     */
    private fun notificationText(id: Int): String? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** A mobile network beside the Wi-Fi, as the monitor probes it. */
    private fun cellular() {
        // Sets both the NetworkInfo and the capabilities of one connected TYPE_MOBILE network, so
        // code that reads either API sees the same cellular network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(77)
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED,
        ))
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
    }

    /** The user opens the app on Wi-Fi "Home", taps the power button, accepts the disclosure and Android's VPN consent. */
    private fun connect() {
        SettingsPhone.wifi("Home")
        HysteriaCoreStandIn.install(context, egress.localPort)
        app.launch()
        // The skip button only shows while onboarding is open, so it is clicked only when present.
        if (app.node("onboardingSkip") != null) app.click("onboardingSkip")
        // Power is clicked only once registration has stored a token in settings.
        assertTrue(app.settle { app.activity.settings.token.isNotBlank() })
        app.click("power")
        SettingsPhone.acceptVpn(app)
        // Power and consent only queue the start intent; deliver() hands it to the service.
        deliver()
        await { tunnel.status == TunnelState.Status.CONNECTED }
        // Leaves the SETTINGS tab open for the test's next clicks.
        app.click("tab_SETTINGS")
    }

    @Test
    fun savedAppExclusionRebuildsTheTunnelAndTrustedWifiPausesItUntilThePhoneLeaves() {
        SettingsPhone.launcherApp("org.example.mail")
        // The trusted-Wi-Fi step needs the current SSID, which Android only reports with location
        // on and the location permissions granted.
        SettingsPhone.location(true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        connect()
        // The first tunnel does not exclude the app, so the later check proves that the save
        // rebuilt it.
        assertFalse("disallow org.example.mail" in VpnBuilderStandIn.established)
        app.click("app_org.example.mail")
        app.click("saveExclusions")
        deliver()
        // The rebuilt tunnel has the disallow rule and is CONNECTED again.
        await { "disallow org.example.mail" in VpnBuilderStandIn.established && tunnel.status == TunnelState.Status.CONNECTED }
        app.click("trustCurrentWifi")
        deliver()
        // Trusting the current network "Home" pauses the tunnel at once, since the phone is on it.
        await { tunnel.trustedWifiPausedSsid == "Home" && tunnel.status == TunnelState.Status.DISCONNECTED }
        app.click("tab_HOME")
        assertTrue("VPN на паузе в доверенной Wi-Fi «Home»" in app.texts())
        // Paused means the local port no longer accepts connections, not only that the status
        // reads DISCONNECTED.
        assertTrue("the tunnel's port is closed while paused", runCatching { Socket("127.0.0.1", 10808).close() }.isFailure)
        SettingsPhone.wifi("Cafe")
        // Moving to "Cafe" is enough to resume; no intent is delivered for it.
        await { tunnel.status == TunnelState.Status.CONNECTED && tunnel.trustedWifiPausedSsid.isEmpty() }

        // Android stops the service; opened again on the trusted Wi-Fi, the app starts it paused, and it resumes off that network.
        service!!.destroy()
        service = null
        SettingsPhone.wifi("Home")
        // Recreating the activity makes the app send its start intent again, which deliver() gives
        // to a new service instance.
        app.controller.recreate()
        deliver()
        await { tunnel.trustedWifiPausedSsid == "Home" && tunnel.status == TunnelState.Status.DISCONNECTED }
        SettingsPhone.wifi("Cafe")
        await { tunnel.status == TunnelState.Status.CONNECTED && tunnel.trustedWifiPausedSsid.isEmpty() }
    }

    @Test
    fun trafficNotificationAdvancedModeAndTheNetworkMonitorFollowTheScreenWhileConnected() {
        cellular()
        // Maps that host to the local 204 server, so the monitor's open-internet probe succeeds on
        // the cellular network.
        PhysicalNetworkStandIn.sites["pikabu.ru"] = site.port
        connect()
        // A flow to this address is carried to the egress echo server, so the four bytes sent come
        // back unchanged.
        HevTunnelStandIn.openFlow(Endpoint("198.51.100.7", 443)).use { flow ->
            flow.send("ping".toByteArray())
            assertEquals("ping", String(flow.receive(4)))
        }
        // The notification text picks up the four bytes sent through the flow.
        await { notificationText(1)?.contains("↑ 4 Б") == true }
        app.click("trafficNotification")
        // With the traffic notification switched off, the text no longer carries the byte counter.
        await { notificationText(1) == "Подключено: Германия" }
        app.click("advancedMode")
        app.click("tab_HOME")
        // Advanced mode adds the protocol name to the HOME tab.
        assertTrue("Hysteria 2 Direct" in app.texts())
        app.click("tab_SETTINGS")
        app.click("networkMonitor")
        // Turning the monitor on asks for permissions first; the monitor starts only once they are
        // granted and the intent is delivered.
        SettingsPhone.answerPermissions(app, granted = true)
        deliver()
        await { NetworkAccessState.current().run { monitoring && rawMode == MobileAccessMode.OPEN_INTERNET } && "Direct доступен" in app.texts() }
        // The open-internet probe was a HEAD of the root path.
        assertEquals("HEAD /", site.takeRequest().run { "$method $path" })
        // The 60-second confirmation delay is sent to the service as a new intent.
        app.click("confirm_60")
        deliver()
        await { NetworkAccessState.current().monitoring && "Контроль сети активен" in app.texts() }
        // A second click turns the monitor off again.
        app.click("networkMonitor")
        deliver()
        await { !NetworkAccessState.current().monitoring && "Автопроверка выключена" in app.texts() }
    }

    @Test
    fun whitelistOnlyMobileInternetIsConfirmedAfterTheDelayAndAnnounced() {
        AndroidKeyStoreStandIn.install()
        // TunnelState is static, so the previous test's snapshot is cleared before the service
        // starts.
        TunnelState.resetForTests()
        HysteriaCoreStandIn.install(context, egress.localPort)
        SettingsPhone.wifi("Home")
        cellular()
        // Only the relay function answers on this mobile network; the open-internet site does not.
        PhysicalNetworkStandIn.sites["functions.yandexcloud.net"] = site.port
        // Writes settings directly, without the UI: the token comes from registering with the stub
        // and the function URL is cached for the service URL.
        val settings = VpnConfigStore(context).apply {
            serviceUrl = app.stub.start().url
            token = app.stub.registerDevice(context).vpnToken
            cacheFunctions(serviceUrl, "https://functions.yandexcloud.net/d4e1stub")
            // Trusted Wi-Fi is off so that "Home" does not pause the tunnel; the monitor starts
            // off, so ACTION_RECONFIGURE_MONITOR is what turns it on.
            trustedWifiEnabled = false
            networkMonitorEnabled = false
            networkModeNotifications = true
            networkConfirmSeconds = 30
        }
        // Starts the service with its own ACTION_START intent, as no UI is opened here.
        deliver(Intent(context, CpsVpnService::class.java).setAction(CpsVpnService.ACTION_START))
        await { tunnel.status == TunnelState.Status.CONNECTED }
        // The user turns the monitor on while connected, as setNetworkMonitorEnabled sends it.
        settings.networkMonitorEnabled = true
        deliver(Intent(context, CpsVpnService::class.java).setAction(CpsVpnService.ACTION_RECONFIGURE_MONITOR))
        await { NetworkAccessState.current().rawMode == MobileAccessMode.WHITELIST_ONLY }
        // The relay probe is a POST with op=probe on the function path.
        assertEquals("POST /d4e1stub?op=probe", site.takeRequest().run { "$method $path" })
        assertNull("one reading confirms nothing", NetworkAccessState.current().stableMode)
        // Moving the clock by the full 30-second delay lets the next reading confirm the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The confirmed mode and notification 4 arrive together, because mode notifications are
        // on.
        await { NetworkAccessState.current().stableMode == MobileAccessMode.WHITELIST_ONLY && notifications.getNotification(4) != null }
        val notice = notifications.getNotification(4).extras
        assertEquals(listOf("Обнаружены белые списки", "Обычный интернет недоступен, доступен резервный обход"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notice.getCharSequence(it).toString() })
    }
}
