/*
 * Robolectric tests that drive CpsVpnService only through action intents. They judge it by the
 * TunnelState snapshot, the lines the VPN builder recorded, flows opened through the tunnel and
 * sockets bound to the physical network. Before each test a device is registered with a fresh
 * local control API, and its URL and token are stored, so the service starts as a registered app
 * would. tearDown closes the host, which stops a tunnel still up, before it shuts the API down.
 */
package com.VeldaVan.cpstunnel.vpn

import android.net.ConnectivityManager
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusion
import com.VeldaVan.cpstunnel.exclusions.UserDomainExclusionStore
import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.AndroidKeyStoreStandIn
import stubs.ControlApiStub
import stubs.FdProtectorStandIn
import stubs.HevTunnelStandIn
import stubs.PhysicalNetworkStandIn
import stubs.TunDescriptorStandIn
import stubs.VpnBuilderStandIn
import stubs.registerDevice

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        HevTunnelStandIn::class, VpnBuilderStandIn::class, TunDescriptorStandIn::class,
        FdProtectorStandIn::class, PhysicalNetworkStandIn::class,
    ],
)
class CpsVpnServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings by lazy { VpnConfigStore(context) }
    /**
     * Started when the instance is built, and JUnit builds one instance per test, so each test
     * gets its own server on a free port with no devices left from earlier tests.
     */
    private val api = ControlApiStub().start()
    private lateinit var host: ServiceHost
    private lateinit var token: String

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        TunnelState.resetForTests()
        host = ServiceHost()
        token = api.registerDevice(context).vpnToken
        settings.serviceUrl = api.url
        settings.token = token
        settings.trustedWifiEnabled = false // settings live in DataStore, which outlasts a test
    }

    @After
    fun tearDown() {
        host.close()
        api.close()
    }

    private fun send(action: String) = host.send(action)

    private fun await(condition: () -> Boolean) = host.await(condition)

    private fun connect(action: String = CpsVpnService.ACTION_START) {
        send(action)
        await { TunnelState.current().status == TunnelState.Status.CONNECTED }
    }

    @Test
    fun startCarriesBytesThroughHysteriaAndStopClosesThePort() {
        connect()
        assertEquals("de-1", TunnelState.current().activeNodeId)
        assertTrue(VpnBuilderStandIn.established.containsAll(listOf("address 198.18.0.1/32", "dns 198.18.0.2", "disallow com.VeldaVan.cpstunnel")))
        // The host's Hysteria egress greets each client with "H" and then echoes, so the first
        // byte read is the greeting and the next four are the echoed "ping".
        HevTunnelStandIn.openFlow(Endpoint("198.51.100.7", 443)).use { flow ->
            assertEquals("H", String(flow.receive(1)))
            flow.send("ping".toByteArray())
            assertEquals("ping", String(flow.receive(4)))
        }
        await { TunnelState.current().traffic.txBytes == 4L && TunnelState.current().monthlyQuota != null }
        send(CpsVpnService.ACTION_STOP)
        await { TunnelState.current().status == TunnelState.Status.DISCONNECTED }
        // Nothing may still listen on the fixed SOCKS port after stop, so this connect must fail.
        assertTrue(runCatching { Socket("127.0.0.1", 10808).close() }.isFailure)
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun exhaustedAccountIsRefusedWithTopUpMessage() {
        // exhaust raises the download counter until usage equals the account limit: with the
        // default 10 GiB and no upload, 10,737,418,240 bytes are used and 0 remain, so START must
        // end in ERROR.
        api.exhaust(token)
        send(CpsVpnService.ACTION_START)
        await { TunnelState.current().status == TunnelState.Status.ERROR }
        assertEquals("Лимит Direct закончился — пополните баланс, чтобы продолжить по тарифу", TunnelState.current().message)
    }

    @Test
    fun trustedWifiPausesAndForcedStartConnectsAnyway() {
        // ServiceHost reports the Wi-Fi SSID "Home", so trusting it makes START pause: the status
        // stays DISCONNECTED and the paused SSID is recorded, and the forced start then clears it
        // to empty.
        settings.trustedWifiEnabled = true
        settings.trustedWifiSsids = setOf("Home")
        send(CpsVpnService.ACTION_START)
        await { TunnelState.current().trustedWifiPausedSsid == "Home" }
        assertEquals(TunnelState.Status.DISCONNECTED, TunnelState.current().status)
        connect(CpsVpnService.ACTION_FORCE_START_TRUSTED_WIFI)
        assertEquals("", TunnelState.current().trustedWifiPausedSsid)
    }

    @Test
    fun domainBypassRuleAddedWhileConnectedGoesThroughThePhysicalNetwork() {
        // A second echo server that greets with "D", so the first byte of a flow shows whether it
        // reached this port directly or went through the tunnel's egress, which greets with "H".
        val direct = host.server("D")
        connect()
        val destination = Endpoint("cdn.bypass.example", direct)
        HevTunnelStandIn.openFlow(destination).use { assertEquals("H", String(it.receive(1))) }
        UserDomainExclusionStore(context).save(listOf(UserDomainExclusion("bypass.example")))
        send(CpsVpnService.ACTION_REFRESH_DOMAIN_POLICY)
        // The rule need not apply at once, so the flow is reopened until one is answered with "D".
        // An open that fails counts as not yet.
        await { runCatching { HevTunnelStandIn.openFlow(destination).use { String(it.receive(1)) } }.getOrNull() == "D" }
        val physical = Shadow.extract<PhysicalNetworkStandIn>(context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork)
        assertTrue(physical.boundSocketCount() > 0)
    }
}
