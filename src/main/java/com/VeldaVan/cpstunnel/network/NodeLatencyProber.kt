/*
 * Measures round-trip time in milliseconds to a node by sending one QUIC-shaped UDP datagram over
 * a non-VPN internet network and waiting for any reply. probe takes the host from publicIp or the
 * server string and the port from the server string, then gets a network from
 * selectPhysicalNetwork. It resolves the host on that network and times a single send and receive
 * on a socket bound to it. Every failure along the way, such as a blank host, no network, a failed
 * lookup, a timeout or an empty reply, yields null instead of an exception.
 */
package com.VeldaVan.cpstunnel.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import com.VeldaVan.cpstunnel.provisioning.NodePolicyNode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** User-space UDP probe through the physical interface, independent of whether VPN routing is active. */
class NodeLatencyProber(context: Context) {
    private val connectivity = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)!!
    private val random = SecureRandom()

    /**
     * Runs on the IO dispatcher because the discovery wait, the lookup and the receive all block
     * the thread.
     */
    suspend fun probe(node: NodePolicyNode): Long? = withContext(Dispatchers.IO) {
        val host = node.publicIp.ifBlank { hostFromServer(node.server) }.trim()
        if (host.isBlank()) return@withContext null
        // The port always comes from server, even when publicIp supplied the host, and defaults to
        // 443.
        val port = portFromServer(node.server)
        val network = selectPhysicalNetwork() ?: return@withContext null
        // Timing starts after network selection and the name lookup on that network, so the
        // up-to-750 ms discovery wait and the lookup are never counted.
        val address = runCatching { network.getByName(host) }.getOrNull() ?: return@withContext null
        val start = SystemClock.elapsedRealtimeNanos()
        runCatching {
            DatagramSocket().use { socket ->
                network.bindSocket(socket)
                // If nothing arrives within 1500 ms, receive throws and runCatching turns that
                // into null.
                socket.soTimeout = SOCKET_TIMEOUT_MS
                socket.connect(InetSocketAddress(address, port))
                val probe = quicUnsupportedVersionProbe()
                socket.send(DatagramPacket(probe, probe.size))
                val response = ByteArray(MAX_RESPONSE_BYTES)
                val packet = DatagramPacket(response, response.size)
                // Any non-empty datagram counts as a reply, because its contents are never
                // inspected.
                socket.receive(packet)
                if (packet.length <= 0) error("empty QUIC response")
            }
            ((SystemClock.elapsedRealtimeNanos() - start) / 1_000_000L)
                .coerceAtLeast(1L)
        }.getOrNull()
    }

    /**
     * Byte 5 and byte 14 give the lengths of the two connection IDs. Bytes 6–13 and 15–22 hold
     * fresh random IDs on each call, and the rest of the 1200 bytes stays zero.
     */
    internal fun quicUnsupportedVersionProbe(): ByteArray {
        val probe = ByteArray(MIN_QUIC_INITIAL_BYTES)
        probe[0] = 0xC0.toByte() // Long-header Initial with a reserved, unsupported version.
        probe[1] = 0x0A
        probe[2] = 0x0A
        probe[3] = 0x0A
        probe[4] = 0x0A
        probe[5] = CONNECTION_ID_BYTES.toByte()
        ByteArray(CONNECTION_ID_BYTES).also(random::nextBytes).copyInto(probe, 6)
        probe[14] = CONNECTION_ID_BYTES.toByte()
        ByteArray(CONNECTION_ID_BYTES).also(random::nextBytes).copyInto(probe, 15)
        return probe
    }

    /**
     * A network counts as usable only if it has both INTERNET and NOT_VPN. Null capabilities, as
     * for a network that has gone away, give false.
     */
    private fun isUsable(network: Network): Boolean {
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }

    /**
     * Returns the active network if it is usable. Otherwise it listens for up to 750 ms, and the
     * queue of capacity 1 keeps only the first usable network offered, dropping later ones.
     * Returns null on timeout or if registration throws.
     */
    internal fun selectPhysicalNetwork(): Network? {
        val active = connectivity.activeNetwork
        if (active != null && isUsable(active)) return active
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val queue = ArrayBlockingQueue<Network>(1)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (isUsable(network)) queue.offer(network)
            }
        }
        return try {
            connectivity.registerNetworkCallback(request, callback)
            queue.poll(NETWORK_DISCOVERY_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            null
        } finally {
            // The finally block unregisters on every path. runCatching covers the case where
            // registration itself failed.
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
    }

    /**
     * Examples: "host:8443" gives "host", "[x::y]:443" gives "x::y", and an unbracketed value with
     * several colons is returned whole.
     */
    internal fun hostFromServer(server: String): String {
        val value = server.trim()
        return when {
            value.startsWith("[") -> value.substringAfter('[').substringBefore(']')
            value.count { it == ':' } == 1 -> value.substringBeforeLast(':')
            else -> value
        }
    }

    /**
     * Example: "[x::y]" with no "]:" has empty port text, so it gives 443, as do "host:99999" and
     * "host:abc".
     */
    internal fun portFromServer(server: String): Int {
        val value = server.trim()
        val portText = when {
            value.startsWith("[") -> value.substringAfter("]:", "")
            value.count { it == ':' } == 1 -> value.substringAfterLast(':')
            else -> ""
        }
        return portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_HYSTERIA_PORT
    }

    companion object {
        private const val DEFAULT_HYSTERIA_PORT = 443
        private const val MIN_QUIC_INITIAL_BYTES = 1200
        private const val MAX_RESPONSE_BYTES = 2048
        private const val CONNECTION_ID_BYTES = 8
        private const val SOCKET_TIMEOUT_MS = 1500
        private const val NETWORK_DISCOVERY_WAIT_MS = 750L
    }
}
