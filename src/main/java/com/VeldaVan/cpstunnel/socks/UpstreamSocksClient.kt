/*
 * Connects to an upstream SOCKS5 proxy without authentication and either opens a TCP tunnel to a
 * target or sets up a UDP relay. Both paths open a control socket with a timeout, send the
 * greeting, check the chosen method, send one request and parse the reply's bound address. For
 * UDP, the control socket stays open inside UdpAssociation next to a connected DatagramSocket, and
 * a daemon thread decodes relay packets and hands each endpoint and payload to the callback. If
 * setup fails, the sockets opened so far are closed and the original error is rethrown.
 */
package com.VeldaVan.cpstunnel.socks

import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.io.DataInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/** Outbound SOCKS5 (RFC 1928) no-auth client. */
class UpstreamSocksClient(
    private val host: String,
    private val port: Int,
    private val connectTimeoutMillis: Int = 8_000,
) {
    init {
        require(host.isNotBlank()) { "Upstream SOCKS host is blank" }
        require(port in 1..65535) { "Upstream SOCKS port must be 1..65535, got $port" }
        require(connectTimeoutMillis > 0) { "Upstream SOCKS timeout must be positive" }
    }

    fun connectTcp(endpoint: Endpoint): Socket {
        // openControl sets the read timeout to the connect timeout, so a silent proxy cannot stall
        // the handshake reads forever.
        val socket = openControl()
        try {
            val output = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            // Greeting: version 5, one method, no authentication
            output.write(byteArrayOf(5, 1, 0))
            output.flush()
            requireMethodAccepted(input)
            // Request: version 5, CONNECT, reserved, then the target address
            output.write(byteArrayOf(5, 1, 0) + SocksCodec.encodeAddress(endpoint))
            output.flush()
            readReply(input, "CONNECT", endpoint)
            // Clears the handshake read timeout so an idle tunnel is not cut off; from here the
            // caller owns and must close the socket.
            socket.soTimeout = 0
            return socket
        } catch (error: Throwable) {
            // Catches Throwable, including reply-code failures and timeouts, so the socket never
            // leaks; close errors are ignored so the original error is the one thrown.
            runCatching { socket.close() }
            throw error
        }
    }

    fun openUdpAssociation(onDatagram: (Endpoint, ByteArray) -> Unit): UdpAssociation {
        val control = openControl()
        // Kept nullable outside the try so the catch block closes it only if it was created.
        var datagram: DatagramSocket? = null
        try {
            val output = control.getOutputStream()
            val input = DataInputStream(control.getInputStream())
            output.write(byteArrayOf(5, 1, 0))
            output.flush()
            requireMethodAccepted(input)
            // Request: version 5, UDP ASSOCIATE, reserved, IPv4 0.0.0.0:0
            output.write(
                byteArrayOf(
                    5,
                    3,
                    0,
                    1,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                ),
            )
            output.flush()
            // No target is passed because UDP ASSOCIATE names none; the returned address is where
            // the relay expects datagrams.
            val relay = readReply(input, "UDP_ASSOCIATE", null)
            // An unspecified relay address means the relay lives on the upstream host itself
            val relayHost = if (relay.host == "0.0.0.0" || relay.host == "::") host else relay.host
            val socket = DatagramSocket().also { datagram = it }
            // Connecting fixes the destination for send and makes receive accept only packets from
            // the relay address.
            socket.connect(InetAddress.getByName(relayHost), relay.port)
            // The association takes both sockets, and the control connection must stay open
            // because the association lives only as long as it does.
            return UdpAssociation(control, socket, onDatagram).also(UdpAssociation::start)
        } catch (error: Throwable) {
            runCatching { control.close() }
            runCatching { datagram?.close() }
            throw error
        }
    }

    private fun openControl(): Socket {
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), connectTimeoutMillis)
        socket.soTimeout = connectTimeoutMillis
        socket.tcpNoDelay = true
        return socket
    }

    private fun requireMethodAccepted(input: DataInputStream) {
        // Evaluation short-circuits, so a wrong version byte fails without reading the method; any
        // method other than 0, such as 0xFF, is rejected.
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) {
            throw IOException("Upstream SOCKS authentication rejected")
        }
    }

    private fun readReply(
        input: DataInputStream,
        operation: String,
        endpoint: Endpoint?,
    ): Endpoint {
        val version = input.readUnsignedByte()
        if (version != 5) throw IOException("Invalid upstream SOCKS version")
        val reply = input.readUnsignedByte()
        // Reserved byte, read only to keep the stream aligned.
        input.readUnsignedByte()
        UpstreamSocksReply.requireSuccess(reply, operation, endpoint)
        val host = when (input.readUnsignedByte()) {
            // Each byte is masked to unsigned, so a byte of -64 prints as 192.
            1 -> ByteArray(4).also(input::readFully).joinToString(".") { (it.toInt() and 0xff).toString() }
            // A domain reply is a one-byte length followed by that many name bytes.
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.UTF_8)
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
                ?: throw IOException("Invalid IPv6 reply")
            else -> throw IOException("Invalid upstream SOCKS ATYP")
        }
        // The port is read as an unsigned big-endian 16-bit value, 0 to 65535.
        return Endpoint(host, input.readUnsignedShort())
    }

    class UdpAssociation(
        private val control: Socket,
        private val datagram: DatagramSocket,
        private val onDatagram: (Endpoint, ByteArray) -> Unit,
    ) : AutoCloseable {
        /**
         * Makes start run only once, and tells the reader whether a failure means shutdown or
         * should be skipped.
         */
        private val running = AtomicBoolean(false)
        private var reader: Thread? = null

        internal fun start() {
            if (!running.compareAndSet(false, true)) return
            reader = Thread({
                val buffer = ByteArray(SocksCodec.MAX_UDP_PACKET_BYTES)
                // One buffer is reused for every receive; copying exactly packet.length bytes
                // gives the parser and callback their own array.
                while (running.get() && !datagram.isClosed) {
                    // While running, any failure, including a bad packet or a throwing callback,
                    // drops that packet and the loop keeps going; once close has cleared running,
                    // the thread returns.
                    runCatching {
                        val packet = DatagramPacket(buffer, buffer.size)
                        datagram.receive(packet)
                        val parsed = SocksCodec.parseUdpPacket(packet.data.copyOf(packet.length))
                        onDatagram(parsed.endpoint, parsed.data)
                    }.onFailure { if (!running.get()) return@Thread }
                }
            }, "cps-upstream-udp").apply {
                isDaemon = true
                start()
            }
        }

        /**
         * Send errors are reported as false instead of thrown.
         */
        fun send(endpoint: Endpoint, data: ByteArray): Boolean = runCatching {
            val packet = SocksCodec.buildUdpPacket(endpoint, data)
            datagram.send(DatagramPacket(packet, packet.size))
        }.isSuccess

        override fun close() {
            // Cleared before closing the socket so that the exception this causes in receive ends
            // the reader thread.
            running.set(false)
            runCatching { datagram.close() }
            runCatching { control.close() }
            reader?.interrupt()
        }
    }
}
