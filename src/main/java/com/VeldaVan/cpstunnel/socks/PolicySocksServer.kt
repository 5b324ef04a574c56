package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.transport.TcpStreamHandler
import com.VeldaVan.cpstunnel.transport.TunnelTransport
import com.VeldaVan.cpstunnel.transport.UdpStreamHandler
import java.io.DataInputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Local policy SOCKS5 server (RFC 1928, no authentication) that hev-socks5-tunnel and the in-app
 * update downloader talk to. CONNECT and UDP ASSOCIATE go to the physical network when
 * [routePolicy] has a bypass rule for the destination, else through [tunnel].
 */
class PolicySocksServer(
    private val port: Int,
    private val routePolicy: OutboundRoutePolicy,
    private val physical: PhysicalNetworkConnector,
    private val tunnel: TunnelTransport,
    private val admission: SocksClientAdmissionGate = SocksClientAdmissionGate(MAX_CLIENTS),
    private val onDiagnostic: (String) -> Unit = {},
) : AutoCloseable {
    @Volatile private var server: ServerSocket? = null
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    fun start() {
        val listener = ServerSocket()
        listener.reuseAddress = true
        listener.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 128)
        server = listener
        thread("cps-policy-socks") {
            while (!listener.isClosed) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                // Over the limit the client is dropped at once; hev retries its own streams.
                if (!admission.tryAcquire()) {
                    runCatching { client.close() }
                    continue
                }
                clients += client
                thread("cps-policy-socks-client") {
                    try {
                        serve(client)
                    } catch (e: Throwable) {
                        onDiagnostic("Policy SOCKS client failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
                    } finally {
                        clients -= client
                        runCatching { client.close() }
                        admission.release()
                    }
                }
            }
        }
    }

    override fun close() {
        runCatching { server?.close() }
        server = null
        clients.toList().forEach { runCatching { it.close() } }
    }

    private fun serve(client: Socket) {
        client.tcpNoDelay = true
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also(input::readFully)
        if (0.toByte() !in methods) {
            output.write(byteArrayOf(5, 0xFF.toByte()))
            return
        }
        output.write(byteArrayOf(5, 0))
        val header = ByteArray(4).also(input::readFully)
        val atyp = header[3].toInt()
        val length = when (atyp) {
            1 -> 4
            3 -> input.readUnsignedByte()
            4 -> 16
            else -> return output.write(reply(8))
        }
        val domainLength = if (atyp == 3) byteArrayOf(length.toByte()) else byteArrayOf()
        val request = SocksCodec.parseRequest(header + domainLength + ByteArray(length + 2).also(input::readFully))
        when (request.command) {
            1 -> connect(request.endpoint, input, output)
            3 -> associate(client, input, output)
            else -> output.write(reply(7))
        }
    }

    private fun connect(endpoint: Endpoint, input: DataInputStream, output: OutputStream) {
        val rule = routePolicy.matchingBypassRule(endpoint)
        if (rule != null) {
            val remote = try {
                physical.connectTcp(endpoint)
            } catch (e: Exception) {
                onDiagnostic("Bypass $rule ${endpoint.host}:${endpoint.port} failed: ${e.message.orEmpty()}")
                return output.write(reply(4))
            }
            remote.use {
                output.write(reply(0))
                thread("cps-policy-socks-bypass") { runCatching { remote.getInputStream().copyTo(output) }; runCatching { output.close() } }
                runCatching { input.copyTo(remote.getOutputStream()) }
            }
            return
        }
        val gate = SocksConnectGate()
        val streamId = tunnel.openTcp(endpoint, object : TcpStreamHandler {
            override fun onData(data: ByteArray) {
                if (gate.onData(data)) synchronized(output) { output.write(data) }
            }

            override fun onClosed(reason: String?) {
                if (gate.onClosed(reason)) runCatching { output.close() }
            }
        }) ?: return output.write(reply(1))
        try {
            val failure = synchronized(output) { gate.open({ output.write(reply(0)) }, output::write) }
            if (failure != null) return output.write(reply(5))
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = runCatching { input.read(buffer) }.getOrDefault(-1)
                if (read < 0 || !tunnel.sendTcp(streamId, buffer.copyOf(read))) break
            }
        } finally {
            tunnel.closeTcp(streamId)
        }
    }

    private fun associate(control: Socket, input: DataInputStream, output: OutputStream) {
        val relay = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        val bypass = ConcurrentHashMap<Endpoint, DatagramSocket>()
        val streamId = AtomicReference<UInt?>()
        val peer = AtomicReference<SocketAddress?>()
        fun deliver(source: Endpoint, data: ByteArray) {
            val packet = SocksCodec.buildUdpPacket(source, data)
            peer.get()?.let { runCatching { relay.send(DatagramPacket(packet, packet.size, it)) } }
        }
        try {
            output.write(byteArrayOf(5, 0, 0) + SocksCodec.encodeAddress(Endpoint("127.0.0.1", relay.localPort)))
            thread("cps-policy-socks-udp") {
                val buffer = ByteArray(SocksCodec.MAX_UDP_PACKET_BYTES)
                while (!relay.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    if (runCatching { relay.receive(packet) }.isFailure) break
                    peer.set(packet.socketAddress)
                    val parsed = runCatching { SocksCodec.parseUdpPacket(packet.data.copyOf(packet.length)) }.getOrNull() ?: continue
                    runCatching {
                        if (routePolicy.shouldBypass(parsed.endpoint)) {
                            bypass.getOrPut(parsed.endpoint) {
                                physical.connectUdp(parsed.endpoint).also { socket ->
                                    thread("cps-policy-socks-udp-bypass") {
                                        val reply = ByteArray(SocksCodec.MAX_UDP_PACKET_BYTES)
                                        while (!socket.isClosed) {
                                            val received = DatagramPacket(reply, reply.size)
                                            if (runCatching { socket.receive(received) }.isFailure) break
                                            deliver(parsed.endpoint, reply.copyOf(received.length))
                                        }
                                    }
                                }
                            }.send(DatagramPacket(parsed.data, parsed.data.size))
                        } else {
                            val id = streamId.get() ?: tunnel.openUdp(object : UdpStreamHandler {
                                override fun onDatagram(source: Endpoint, data: ByteArray) = deliver(source, data)
                                override fun onClosed(reason: String?) { runCatching { control.close() } }
                            })?.also(streamId::set)
                            if (id != null) tunnel.sendUdp(id, parsed.endpoint, parsed.data)
                        }
                    }.onFailure { onDiagnostic("Policy SOCKS UDP to ${parsed.endpoint.host} failed: ${it.message.orEmpty()}") }
                }
            }
            // The association lives as long as its control connection (RFC 1928 §7).
            while (input.read() >= 0) Unit
        } finally {
            relay.close()
            bypass.values.forEach { it.close() }
            streamId.get()?.let(tunnel::closeUdp)
        }
    }

    private fun reply(code: Int) = byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    companion object {
        const val PORT = 10808
        private const val MAX_CLIENTS = 512
    }
}
