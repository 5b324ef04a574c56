/*
 * Bridges tunnel streams onto an upstream SOCKS client, giving each TCP connection or UDP
 * association a positive numeric stream id. Open calls run the injected connector, store a binding
 * under a fresh id, and for TCP start a daemon thread that pumps received bytes into the handler.
 * Sends look up the binding by id, and any failure tears that binding down. Every teardown goes
 * through a per-binding atomic flag, so socket close and handler notification happen at most once.
 * The transport-wide closed flag is checked before and after each connect to catch a concurrent
 * close().
 */
package com.VeldaVan.cpstunnel.hysteria

import com.VeldaVan.cpstunnel.protocol.Endpoint
import com.VeldaVan.cpstunnel.socks.UpstreamSocksClient
import com.VeldaVan.cpstunnel.transport.TcpStreamHandler
import com.VeldaVan.cpstunnel.transport.TunnelTransport
import com.VeldaVan.cpstunnel.transport.UdpStreamHandler
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Direct-upstream transport: TCP streams and UDP associations are opened
 * straight through an upstream SOCKS client.
 */
class HysteriaSocksTransport private constructor(
    private val tcpConnector: (Endpoint) -> Socket,
    private val udpConnector: ((Endpoint, ByteArray) -> Unit) -> UpstreamSocksClient.UdpAssociation,
    private val diagnosticSink: (String) -> Unit,
) : TunnelTransport {

    /**
     * The closed flag is what makes teardown run once, whether it is triggered by the reader
     * thread, a failed send or an explicit close.
     */
    private data class TcpBinding(
        val socket: Socket,
        val handler: TcpStreamHandler,
        val closed: AtomicBoolean = AtomicBoolean(false),
    )

    private data class UdpBinding(
        val association: UpstreamSocksClient.UdpAssociation,
        val handler: UdpStreamHandler,
        val closed: AtomicBoolean = AtomicBoolean(false),
    )

    /**
     * Id counter; nextId() skips zero and negative values, so ids start at 1.
     */
    private val sequence = AtomicInteger(1)
    private val tcp = ConcurrentHashMap<UInt, TcpBinding>()
    private val udp = ConcurrentHashMap<UInt, UdpBinding>()
    private val closed = AtomicBoolean(false)

    constructor(
        upstream: UpstreamSocksClient,
        diagnosticSink: (String) -> Unit = {},
    ) : this(upstream::connectTcp, upstream::openUdpAssociation, diagnosticSink)

    /**
     * Nothing needs dialling up front, so connecting only reports whether close() has not yet been
     * called.
     */
    override fun connect(): Boolean = !closed.get()

    override fun isConnected(): Boolean = !closed.get()

    override fun openTcp(endpoint: Endpoint, handler: TcpStreamHandler): UInt? {
        if (closed.get()) return null
        val socket = try {
            tcpConnector(endpoint)
        } catch (t: Throwable) {
            diagnosticSink("Direct upstream CONNECT ${endpoint.host}:${endpoint.port} failed: ${t.safeMessage()}")
            // The error is logged and then rethrown, so callers see the connector's exception
            // rather than null; null means only that the transport is closed.
            throw t
        }
        if (closed.get()) {
            runCatching { socket.close() }
            return null
        }
        val streamId = nextId()
        val binding = TcpBinding(socket, handler)
        tcp[streamId] = binding
        // close() may have taken its snapshot of the map before this insert, so the flag is
        // checked again to avoid leaving an orphaned binding.
        if (closed.get()) {
            closeTcpInternal(streamId, binding, "candidate closed during CONNECT")
            return null
        }
        // One blocking reader thread per stream; as a daemon it does not keep the JVM alive.
        Thread(
            { readTcp(streamId, binding) },
            "cps-hysteria-tcp-$streamId",
        ).apply { isDaemon = true }.start()
        return streamId
    }

    override fun sendTcp(streamId: UInt, data: ByteArray): Boolean {
        val binding = tcp[streamId] ?: return false
        if (binding.closed.get()) return false
        return runCatching {
            // Locking on the socket keeps concurrent senders from interleaving their
            // write-and-flush sequences.
            synchronized(binding.socket) {
                val out = binding.socket.getOutputStream()
                out.write(data)
                out.flush()
            }
            true
        }.getOrElse { t ->
            diagnosticSink("Direct upstream TCP send failed: ${t.safeMessage()}")
            closeTcpInternal(streamId, binding, t.message)
            false
        }
    }

    override fun closeTcp(streamId: UInt) {
        tcp[streamId]?.let { closeTcpInternal(streamId, it, null) }
    }

    override fun openUdp(handler: UdpStreamHandler): UInt? {
        if (closed.get()) return null
        val association = try {
            // Incoming datagrams go straight to the handler from the association's own callback.
            udpConnector { source, payload -> handler.onDatagram(source, payload) }
        } catch (t: Throwable) {
            diagnosticSink("Direct upstream UDP_ASSOCIATE failed: ${t.safeMessage()}")
            throw t
        }
        if (closed.get()) {
            runCatching { association.close() }
            return null
        }
        val streamId = nextId()
        val binding = UdpBinding(association, handler)
        udp[streamId] = binding
        if (closed.get()) {
            // The stream was never returned to the caller, so its handler is not told about the
            // close.
            closeUdpInternal(streamId, binding, "candidate closed during UDP_ASSOCIATE", notifyHandler = false)
            return null
        }
        return streamId
    }

    override fun sendUdp(streamId: UInt, endpoint: Endpoint, data: ByteArray): Boolean {
        val binding = udp[streamId] ?: return false
        if (binding.closed.get()) return false
        // A false result and a thrown exception are treated alike: either one closes the
        // association and notifies the handler.
        val sent = runCatching { binding.association.send(endpoint, data) }.getOrDefault(false)
        if (!sent) closeUdpInternal(streamId, binding, "Direct UDP association closed", notifyHandler = true)
        return sent
    }

    override fun closeUdp(streamId: UInt) {
        // Explicit UDP closes do not call onClosed, unlike TCP closes.
        udp[streamId]?.let { closeUdpInternal(streamId, it, null, notifyHandler = false) }
    }

    override fun close() {
        // Only the first caller proceeds. TCP handlers get a null reason through closeTcp, while
        // UDP handlers are told "Direct carrier closed".
        if (!closed.compareAndSet(false, true)) return
        for (id in tcp.keys.toList()) closeTcp(id)
        for ((id, binding) in udp.entries.toList()) {
            closeUdpInternal(id, binding, "Direct carrier closed", notifyHandler = true)
        }
    }

    /**
     * The 24 KiB buffer is reused on every read, so each chunk is copied to its exact length
     * before it is handed over.
     */
    private fun readTcp(streamId: UInt, binding: TcpBinding) {
        val buffer = ByteArray(24 * 1024)
        var reason: String? = null
        try {
            val input = binding.socket.getInputStream()
            while (!binding.closed.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) binding.handler.onData(buffer.copyOf(read))
            }
        } catch (t: Throwable) {
            // An exception after the binding was closed is just the expected result of closing the
            // socket, so it is neither logged nor reported.
            if (!binding.closed.get()) {
                reason = t.message
                diagnosticSink("Direct upstream TCP receive failed: ${t.safeMessage()}")
            }
        } finally {
            // Runs on EOF, on error and after a local close; a second call does nothing.
            closeTcpInternal(streamId, binding, reason)
        }
    }

    private fun closeTcpInternal(streamId: UInt, binding: TcpBinding, reason: String?) {
        if (!binding.closed.compareAndSet(false, true)) return
        // Removing by key and value leaves alone any other binding that now sits under this id.
        tcp.remove(streamId, binding)
        runCatching { binding.socket.close() }
        runCatching { binding.handler.onClosed(reason) }
    }

    private fun closeUdpInternal(
        streamId: UInt,
        binding: UdpBinding,
        reason: String?,
        notifyHandler: Boolean,
    ) {
        if (!binding.closed.compareAndSet(false, true)) return
        udp.remove(streamId, binding)
        runCatching { binding.association.close() }
        if (notifyHandler) runCatching { binding.handler.onClosed(reason) }
    }

    /**
     * After Int.MAX_VALUE the counter wraps to Int.MIN_VALUE. That negative value is discarded and
     * the counter is reset to 1, unless another thread already moved it, so ids resume at 1.
     */
    private fun nextId(): UInt {
        while (true) {
            val current = sequence.getAndIncrement()
            if (current > 0) return current.toUInt()
            sequence.compareAndSet(current + 1, 1)
        }
    }

    /**
     * Reduces a message to one line of at most 240 characters, prefixed with the exception's class
     * name.
     */
    private fun Throwable.safeMessage(): String =
        "${javaClass.simpleName}: ${message.orEmpty().replace('\r', ' ').replace('\n', ' ').take(240)}"

    companion object {
        /**
         * Allows socket connectors to be injected directly. UDP fails with
         * UnsupportedOperationException unless a connector is provided, and diagnostics are
         * dropped.
         */
        internal fun forTest(
            tcpConnector: (Endpoint) -> Socket,
            udpConnector: ((Endpoint, ByteArray) -> Unit) -> UpstreamSocksClient.UdpAssociation =
                { throw UnsupportedOperationException("UDP not configured in test") },
        ): HysteriaSocksTransport = HysteriaSocksTransport(
            tcpConnector,
            udpConnector,
            diagnosticSink = {},
        )
    }
}
