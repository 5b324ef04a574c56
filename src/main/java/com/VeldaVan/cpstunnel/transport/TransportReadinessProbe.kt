/*
 * Checks whether a tunnel transport can carry traffic by opening a stream through it, optionally
 * sending a request, and waiting for a first reply, all within one deadline taken from
 * timeoutMillis. Each probe computes its deadline first and opens the stream on a helper daemon
 * thread, so a blocking open can be abandoned. The send and the wait then get only the time that
 * is left. Callbacks from the transport signal the caller through a latch and atomic flags, and
 * each probe closes the stream it opened in a finally block. Timeouts and transport exceptions
 * come back as a failed Result instead of being thrown.
 */
package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.protocol.Endpoint

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Readiness probes for a candidate transport adapter: a TCP CONNECT, a UDP DNS
 * query and an HTTP HEAD request, each bounded by a timeout.
 */
object TransportReadinessProbe {
    /**
     * Shared counter for helper thread names, used by both the TCP and UDP openers; the first
     * thread gets suffix 1 and each later one the next number.
     */
    private val probeSequence = AtomicInteger(1)
    /**
     * Fixed query sent by every UDP probe; isDnsProbeReply matches replies against its first two
     * bytes.
     */
    private val DNS_PROBE_QUERY = byteArrayOf(
        0x43, 0x50, 0x01, 0x00, 0x00, 0x01,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x07, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(), 'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(),
        0x03, 'c'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(),
        0x00,
        0x00, 0x01,
        0x00, 0x01
    )

    /**
     * Succeeds once CONNECT yields a stream id and no close has been reported by then; it sends
     * nothing, waits for no data and closes the stream at once.
     */
    fun probeConnect(
        transport: TunnelTransport,
        endpoint: Endpoint,
        timeoutMillis: Long
    ): Result<Unit> = runCatching {
        val deadline = deadline(timeoutMillis)
        val failure = AtomicReference<String?>(null)
        val streamId = openTcpWithin(
            transport = transport,
            endpoint = endpoint,
            handler = object : TcpStreamHandler {
                override fun onData(data: ByteArray) = Unit
                override fun onClosed(reason: String?) {
                    // Only the first close reason is kept; a null reason becomes a placeholder so
                    // the non-null check below still sees the close.
                    failure.compareAndSet(null, reason ?: "closed")
                }
            },
            deadlineNanos = deadline
        ) ?: throw IOException("candidate adapter CONNECT returned no stream")
        try {
            if (failure.get() != null) {
                throw IOException("candidate stream closed before readiness: ${failure.get()}")
            }
        } finally {
            transport.closeTcp(streamId)
        }
    }

    /**
     * Sends the fixed query and succeeds only on a matching reply whose source port equals
     * endpoint.port; the source address is not compared.
     */
    fun probeUdpDns(
        transport: TunnelTransport,
        endpoint: Endpoint,
        timeoutMillis: Long
    ): Result<Unit> = runCatching {
        val deadline = deadline(timeoutMillis)
        val responded = CountDownLatch(1)
        val accepted = AtomicBoolean(false)
        val failure = AtomicReference<String?>(null)
        val streamId = openUdpWithin(
            transport = transport,
            handler = object : UdpStreamHandler {
                override fun onDatagram(source: Endpoint, data: ByteArray) {
                    // Other datagrams are ignored and leave the latch armed, so stray traffic
                    // cannot end the wait early.
                    if (source.port == endpoint.port && isDnsProbeReply(data)) {
                        accepted.set(true)
                        responded.countDown()
                    }
                }
                override fun onClosed(reason: String?) {
                    // A close after a valid reply is not a failure; either way the latch is
                    // released so the caller stops waiting instead of running out the deadline.
                    if (!accepted.get()) {
                        failure.compareAndSet(null, reason ?: "closed before DNS reply")
                    }
                    responded.countDown()
                }
            },
            deadlineNanos = deadline
        ) ?: throw IOException("candidate adapter UDP_OPEN returned no stream")
        try {
            if (!transport.sendUdp(streamId, endpoint, DNS_PROBE_QUERY)) {
                throw IOException("candidate adapter UDP DNS send failed")
            }
            // The open already used part of the budget, so the wait gets only what is left; for
            // example, a 500 ms timeout with a 320 ms open leaves about 180 ms.
            val remaining = remainingMillis(deadline)
            if (remaining <= 0L || !responded.await(remaining, TimeUnit.MILLISECONDS)) {
                throw SocketTimeoutException("candidate adapter UDP DNS readiness timed out")
            }
            // Checked before accepted because a close without a reply both releases the latch and
            // records its reason.
            failure.get()?.let { throw IOException("candidate adapter UDP DNS readiness failed: $it") }
            if (!accepted.get()) {
                throw IOException("candidate adapter UDP DNS returned no valid reply")
            }
        } finally {
            transport.closeUdp(streamId)
        }
    }

    /**
     * Succeeds when any non-empty chunk arrives after a HEAD request; the bytes are not parsed, so
     * any server reply, even an error status, counts as ready.
     */
    fun probeHttp(
        transport: TunnelTransport,
        endpoint: Endpoint,
        hostHeader: String,
        timeoutMillis: Long
    ): Result<Unit> = runCatching {
        val deadline = deadline(timeoutMillis)
        val responded = CountDownLatch(1)
        val failure = AtomicReference<String?>(null)
        val accepted = AtomicBoolean(false)
        val streamId = openTcpWithin(
            transport = transport,
            endpoint = endpoint,
            handler = object : TcpStreamHandler {
                override fun onData(data: ByteArray) {
                    if (data.isNotEmpty()) {
                        accepted.set(true)
                        responded.countDown()
                    }
                }
                override fun onClosed(reason: String?) {
                    if (!accepted.get()) {
                        failure.compareAndSet(null, reason ?: "closed before application data")
                    }
                    responded.countDown()
                }
            },
            deadlineNanos = deadline
        ) ?: throw IOException("candidate adapter HTTP CONNECT returned no stream")
        try {
            // hostHeader is inserted as given; US-ASCII encoding turns characters outside that set
            // into '?' bytes.
            val request = "HEAD / HTTP/1.1\r\nHost: $hostHeader\r\nConnection: close\r\n\r\n"
                .toByteArray(Charsets.US_ASCII)
            if (!transport.sendTcp(streamId, request)) {
                throw IOException("candidate adapter HTTP send failed")
            }
            val remaining = remainingMillis(deadline)
            if (remaining <= 0L || !responded.await(remaining, TimeUnit.MILLISECONDS)) {
                throw SocketTimeoutException("candidate adapter HTTP readiness timed out")
            }
            failure.get()?.let { throw IOException("candidate adapter HTTP readiness failed: $it") }
        } finally {
            transport.closeTcp(streamId)
        }
    }

    /**
     * Runs the possibly blocking openUdp on a daemon thread so the caller can stop at the
     * deadline; an exception from openUdp reaches the caller wrapped in ExecutionException, and a
     * null id is passed back unchanged.
     */
    @Throws(InterruptedException::class, SocketTimeoutException::class, ExecutionException::class)
    private fun openUdpWithin(transport: TunnelTransport, handler: UdpStreamHandler, deadlineNanos: Long): UInt? {
        val remaining = remainingMillis(deadlineNanos)
        if (remaining <= 0L) throw SocketTimeoutException("candidate adapter UDP_OPEN timed out")
        val task = FutureTask { transport.openUdp(handler) }
        val thread = Thread(task, "cps-readiness-udp-${probeSequence.getAndIncrement()}").apply { isDaemon = true }
        thread.start()
        return try {
            task.get(remaining, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // cancel(true) interrupts the helper thread, and the daemon flag keeps a stuck open
            // from holding the JVM alive.
            task.cancel(true)
            throw SocketTimeoutException("candidate adapter UDP_OPEN timed out after ${remaining}ms")
        }
    }

    /**
     * Same as openUdpWithin but calls openTcp toward endpoint, with its own thread name prefix and
     * timeout message.
     */
    @Throws(InterruptedException::class, SocketTimeoutException::class, ExecutionException::class)
    private fun openTcpWithin(
        transport: TunnelTransport,
        endpoint: Endpoint,
        handler: TcpStreamHandler,
        deadlineNanos: Long
    ): UInt? {
        val remaining = remainingMillis(deadlineNanos)
        if (remaining <= 0L) throw SocketTimeoutException("candidate adapter CONNECT timed out")
        val task = FutureTask { transport.openTcp(endpoint, handler) }
        val thread = Thread(task, "cps-readiness-${probeSequence.getAndIncrement()}").apply { isDaemon = true }
        thread.start()
        return try {
            task.get(remaining, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            task.cancel(true)
            throw SocketTimeoutException("candidate adapter CONNECT timed out after ${remaining}ms")
        }
    }

    /**
     * A reply counts only if it has at least 12 bytes, its first two bytes equal the query's first
     * two, and bit 0x80 of its third byte is set; the rest is not inspected.
     */
    private fun isDnsProbeReply(data: ByteArray): Boolean =
        data.size >= 12 &&
            data[0] == DNS_PROBE_QUERY[0] && data[1] == DNS_PROBE_QUERY[1] &&
            (data[2].toInt() and 0x80) != 0

    /**
     * Absolute deadline on the monotonic nanoTime clock; a timeout of zero or less is raised to 1
     * ms.
     */
    private fun deadline(timeoutMillis: Long): Long =
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis.coerceAtLeast(1L))

    /**
     * Whole milliseconds left, rounded down and never below 1: 2.7 ms left gives 2, and 0.4 ms
     * left or a passed deadline gives 1.
     */
    private fun remainingMillis(deadlineNanos: Long): Long =
        TimeUnit.NANOSECONDS.toMillis((deadlineNanos - System.nanoTime()).coerceAtLeast(0L)).coerceAtLeast(1L)
}
