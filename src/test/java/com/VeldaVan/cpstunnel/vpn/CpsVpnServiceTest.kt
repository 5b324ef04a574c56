package com.VeldaVan.cpstunnel.vpn

import android.content.Intent
import com.VeldaVan.cpstunnel.billing.AccountSnapshot
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.provisioning.NodePolicy
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.FdProtectorStandIn
import stubs.HevTunnelStandIn
import stubs.HysteriaCoreStandIn
import stubs.TunDescriptorStandIn
import stubs.VpnBuilderStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HevTunnelStandIn::class, VpnBuilderStandIn::class, TunDescriptorStandIn::class, FdProtectorStandIn::class])
class CpsVpnServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val echo = ServerSocket(0)
    private var service: ServiceController<CpsVpnService>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        TunnelState.resetForTests()
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { echo.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { client.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
        HysteriaCoreStandIn.install(context, echo.localPort)
        VpnConfigStore(context).apply {
            serviceUrl = "https://127.0.0.1:1"
            token = "token-0123456789abcdef"
        }
    }

    @After
    fun tearDown() {
        if (TunnelState.current().status != TunnelState.Status.DISCONNECTED) send(CpsVpnService.ACTION_STOP)
        awaitStatus(TunnelState.Status.DISCONNECTED, TunnelState.Status.ERROR)
        echo.close()
    }

    private fun send(action: String) {
        val intent = Intent(context, CpsVpnService::class.java).setAction(action)
        service = (service?.withIntent(intent) ?: Robolectric.buildService(CpsVpnService::class.java, intent).create()).startCommand(0, 1)
    }

    private fun awaitStatus(vararg status: TunnelState.Status) {
        val deadline = System.currentTimeMillis() + 20_000
        while (TunnelState.current().status !in status && System.currentTimeMillis() < deadline) Thread.sleep(50)
        if (TunnelState.current().status !in status) Thread.getAllStackTraces().filter { it.key.name.startsWith("cps") || it.key.name.startsWith("hyst") }.forEach { (t, st) -> System.err.println("THREAD " + t.name + "\n  " + st.joinToString("\n  ")) }
        System.err.println("EVENTS " + TunnelState.events().joinToString("\n"))
        assert(TunnelState.current().status in status) { TunnelState.current().toString() }
    }

    @Test
    fun startCarriesBytesThroughHysteriaAndStopClosesThePort() {
        VpnConfigStore(context).apply {
            cacheAccount(AccountSnapshot(0, 0, 0, 0, false, "", System.currentTimeMillis(), billingPlanCode = "unlimited"))
            cacheNodePolicy(serviceUrl, NodePolicy(1, false, false, "automatic", "", "de-1",
                listOf(NodePolicyNode("de-1", "Германия", "DE", "127.0.0.1:4443", "de1.example", "online", true)), emptyList()))
        }
        send(CpsVpnService.ACTION_START)
        awaitStatus(TunnelState.Status.CONNECTED)
        assertEquals("de-1", TunnelState.current().activeNodeId)
        HevTunnelStandIn.openFlow(Endpoint("198.51.100.7", 443)).use { flow ->
            flow.send("ping".toByteArray())
            assertEquals("ping", String(flow.receive(4)))
        }
        send(CpsVpnService.ACTION_STOP)
        awaitStatus(TunnelState.Status.DISCONNECTED)
        ServerSocket(10808).close()
    }
}
