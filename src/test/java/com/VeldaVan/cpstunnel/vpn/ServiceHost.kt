/*
 * Each intent goes through a single ServiceController, so the service is created once and every
 * later start reuses it with a rising start id. await polls a condition while running the main
 * looper's due tasks, so work posted to the main thread keeps moving while the worker threads
 * finish. Construction installs the Hysteria core on a greeting server and sets the Wi-Fi, so
 * later calls only deliver intents and poll.
 */
package com.VeldaVan.cpstunnel.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import stubs.HysteriaCoreStandIn

/**
 * Android's part for CpsVpnService in tests: the Hysteria core stand-in (its egress greets with
 * "H" and echoes), the Wi-Fi the phone is on, and starting the service from an intent as the system
 * does. close() stops the tunnel, so the fixed SOCKS port 10808 is free for the next test.
 */
class ServiceHost : AutoCloseable {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<ServerSocket>()
    private var startId = 0
    var service: ServiceController<CpsVpnService>? = null

    init {
        HysteriaCoreStandIn.install(context, server("H"))
        wifi("Home")
    }

    /** A local server that greets each client with [greeting] and then echoes; returns its port. */
    fun server(greeting: String): Int = ServerSocket(0).also { listener ->
        servers += listener
        // The accept loop ends when close() closes the listener: accept then throws, runCatching
        // turns that into null, and the loop breaks.
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    // Each client gets its own thread. copyTo echoes until the client shuts its
                    // side, and an error from a reset connection is swallowed.
                    runCatching { client.use { it.getOutputStream().write(greeting.toByteArray()); it.getInputStream().copyTo(it.getOutputStream()) } }
                }
            }
        }
    }.localPort

    /** The active network is a Wi-Fi with internet named [ssid]. */
    fun wifi(ssid: String) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the capabilities of the current active network. WIFI and INTERNET together with
        // NOT_VPN make it look like a physical Wi-Fi link.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            shadowOf(it).setTransportInfo(ShadowWifiInfo.newInstance().also { info -> shadowOf(info).setSSID(ssid) })
        })
    }

    /** Delivers [intent] to the service (created on first use) as startService does. */
    fun start(intent: Intent) {
        // The first call builds and creates the service, and later calls hand the existing
        // controller the new intent, so startId runs 1, 2, 3 across calls.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(CpsVpnService::class.java, intent).create()).startCommand(0, ++startId)
    }

    fun send(action: String) = start(Intent(context, CpsVpnService::class.java).setAction(action))

    /** Takes the service start the app asked Android for and delivers it; returns its action. */
    fun startRequested(): String? {
        // Takes the oldest service start recorded on the application, and fails if the app asked
        // for none.
        val intent = checkNotNull(shadowOf(context).nextStartedService) { "no service start requested" }
        assertTrue(intent.component?.className == CpsVpnService::class.java.name)
        start(intent)
        return intent.action
    }

    /** Waits for the service's worker threads, running the main looper's due tasks meanwhile. */
    fun await(condition: () -> Boolean) {
        // Polls every 50 ms for at most 20 s. The final check is asserted with the TunnelState
        // snapshot as its message, so a timeout shows the state that was reached.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(TunnelState.current().toString(), condition())
    }

    fun awaitStatus(status: TunnelState.Status) = await { TunnelState.current().status == status }

    override fun close() {
        // Stop is sent only when a service exists and is not already disconnected; destroy runs
        // either way.
        if (service != null && TunnelState.current().status != TunnelState.Status.DISCONNECTED) {
            send(CpsVpnService.ACTION_STOP)
            awaitStatus(TunnelState.Status.DISCONNECTED)
        }
        service?.destroy()
        servers.forEach(ServerSocket::close)
    }
}
