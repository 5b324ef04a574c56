/*
 * Multiplexes tunnel streams onto whichever carrier transport is currently installed, handing
 * callers its own stream ids and mapping each id to the carrier's child id through a per-stream
 * binding. Opens block until a carrier is activated, and they retry once on a replacement carrier
 * if the first attempt fails. Each binding remembers the carrier it was opened on, so
 * retireTcpBindings/retireUdpBindings can close just that carrier's streams after activate swaps
 * in a new one. Carrier close callbacks, local closes, retirement and close() can race on a
 * binding, and a per-binding flag lets only the first of them act. Waiting opens block on
 * activeSignal, which activate and close wake.
 */
package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.protocol.Endpoint
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Tunnel transport backed by one active carrier at a time.
 *
 * Active TCP/UDP streams are isolated to their source carrier: when that carrier is retired, their
 * handlers receive close callbacks and new streams open through the replacement.
 */
class SwappableTunnelTransport : TunnelTransport {
    companion object {
        /** How long a new stream waits for a first carrier to become active. */
        private const val INITIAL_CARRIER_WAIT_MS = 12_000L

        /** How long a failed stream open waits for a different carrier to replace the failed one. */
        private const val REPLACEMENT_CARRIER_WAIT_MS = 12_000L
    }

    /**
     * Returned by activate and deactivate as the previously installed pair, so the caller knows
     * which carrier's bindings to retire.
     */
    data class ActiveTransport(val identity: String, val transport: TunnelTransport)

    private val active = AtomicReference<ActiveTransport?>(null)
    /**
     * Starts at 1 and nextExternalId skips non-positive values, so external ids handed out are
     * never 0.
     */
    private val sequence = AtomicInteger(1)
    /**
     * Keyed by the external id given to callers, not by the carrier's child id, so ids stay stable
     * across carriers.
     */
    private val tcp = ConcurrentHashMap<UInt, TcpBinding>()
    private val udp = ConcurrentHashMap<UInt, UdpBinding>()
    private val closed = AtomicBoolean(false)
    private val activeSignal = Object()

    val activeIdentity: String?
        get() = active.get()?.identity

    val activeTransport: TunnelTransport?
        get() = active.get()?.transport

    /**
     * Replaces the current carrier unconditionally and wakes every thread in awaitActive or
     * awaitReplacementAfterFailure. Streams opened on the previous carrier keep using it until
     * retired.
     */
    fun activate(identity: String, transport: TunnelTransport): ActiveTransport? {
        check(!closed.get()) { "carrier slot closed" }
        require(identity.isNotBlank()) { "carrier identity is blank" }
        val previous = active.getAndSet(ActiveTransport(identity, transport))
        synchronized(activeSignal) { activeSignal.notifyAll() }
        return previous
    }

    /**
     * Does not notify waiters, so opens started after this wait up to INITIAL_CARRIER_WAIT_MS for
     * the next activate.
     */
    fun deactivate(): ActiveTransport? = active.getAndSet(null)

    fun hasOpenBindings(transport: TunnelTransport): Boolean =
        tcp.values.any { it.transport === transport } || udp.values.any { it.transport === transport }

    /**
     * Opens nothing itself: it only reports whether the active carrier is connected, and unlike
     * isConnected it ignores the closed flag.
     */
    override fun connect(): Boolean {
        val current = active.get()
        return current?.transport != null && current.transport.isConnected()
    }

    override fun isConnected(): Boolean {
        if (closed.get()) return false
        val current = active.get()
        return current?.transport != null && current.transport.isConnected()
    }

    /**
     * The binding goes into the map before the carrier open, so a retire or close running during
     * the open can already mark it closed. At most two attempts are made. For example, if carrier
     * A throws and awaitReplacementAfterFailure returns B, the second attempt opens on B under a
     * new external id. If that attempt fails too, its error or null reaches the caller.
     */
    @Throws(InterruptedException::class, UnknownHostException::class)
    override fun openTcp(endpoint: Endpoint, handler: TcpStreamHandler): UInt? {
        var carrier = awaitActive() ?: return null
        repeat(2) { attempt ->
            val externalId = nextExternalId()
            val binding = TcpBinding(carrier.transport, handler)
            tcp[externalId] = binding
            val childId = try {
                carrier.transport.openTcp(endpoint, object : TcpStreamHandler {
                    override fun onData(data: ByteArray) = handler.onData(data)
                    // The carrier reports the child already closed, so only the binding is dropped
                    // and the caller's handler notified.
                    override fun onClosed(reason: String?) {
                        closeTcpBinding(externalId, binding, reason, closeChild = false, notifyHandler = true)
                    }
                })
            } catch (error: Throwable) {
                tcp.remove(externalId, binding)
                if (attempt == 0) {
                    // With no replacement carrier, the original exception from the first attempt
                    // is rethrown.
                    carrier = awaitReplacementAfterFailure(carrier.transport) ?: throw error
                    return@repeat
                }
                throw error
            }
            if (childId == null) {
                tcp.remove(externalId, binding)
                if (attempt == 0) {
                    carrier = awaitReplacementAfterFailure(carrier.transport) ?: return null
                    return@repeat
                }
                return null
            }
            // Storing the child id before reading the closed flag means a concurrent close either
            // sees the id and closes the child, or this check sees the flag and closes it here. A
            // double close is absorbed by runCatching.
            binding.childId.set(childId)
            if (binding.closed.get()) {
                tcp.remove(externalId, binding)
                runCatching { carrier.transport.closeTcp(childId) }
                return null
            }
            return externalId
        }
        return null
    }

    override fun sendTcp(streamId: UInt, data: ByteArray): Boolean {
        val binding = tcp[streamId] ?: return false
        // Returns false while the open is still in progress, because the child id is not yet set.
        // A failed TCP send leaves the binding open.
        val childId = binding.childId.get() ?: return false
        return binding.transport.sendTcp(childId, data)
    }

    /**
     * Caller-initiated close: the carrier's child is closed but the caller's handler gets no
     * onClosed.
     */
    override fun closeTcp(streamId: UInt) {
        val binding = tcp[streamId] ?: return
        closeTcpBinding(streamId, binding, reason = null, closeChild = true, notifyHandler = false)
    }

    /**
     * Iterates a snapshot because closeTcpBinding removes entries from the map while this loop
     * runs. Handlers are notified with the given reason.
     */
    fun retireTcpBindings(transport: TunnelTransport, reason: String = "carrier switched") {
        tcp.entries.toList().forEach { (externalId, binding) ->
            if (binding.transport === transport) closeTcpBinding(externalId, binding, reason, closeChild = true, notifyHandler = true)
        }
    }

    private fun closeTcpBinding(
        externalId: UInt,
        binding: TcpBinding,
        reason: String?,
        closeChild: Boolean,
        notifyHandler: Boolean,
    ) {
        // Only the first of the racing close paths gets past this compareAndSet, so the child
        // close and the handler callback each happen at most once per binding.
        if (!binding.closed.compareAndSet(false, true)) return
        tcp.remove(externalId, binding)
        if (closeChild) binding.childId.get()?.let { runCatching { binding.transport.closeTcp(it) } }
        if (notifyHandler) runCatching { binding.handler.onClosed(reason) }
    }

    /**
     * Same two-attempt flow as openTcp, including the pre-registered binding and the closed-flag
     * check after the child id is stored.
     */
    @Throws(InterruptedException::class)
    override fun openUdp(handler: UdpStreamHandler): UInt? {
        var carrier = awaitActive() ?: return null
        repeat(2) { attempt ->
            val externalId = nextExternalId()
            val binding = UdpBinding(carrier.transport, handler)
            udp[externalId] = binding
            val childId = try {
                carrier.transport.openUdp(object : UdpStreamHandler {
                    override fun onDatagram(source: Endpoint, data: ByteArray) = handler.onDatagram(source, data)
                    override fun onClosed(reason: String?) {
                        closeUdpBinding(externalId, binding, reason, closeChild = false, notifyHandler = true)
                    }
                })
            } catch (error: Throwable) {
                udp.remove(externalId, binding)
                if (attempt == 0) {
                    carrier = awaitReplacementAfterFailure(carrier.transport) ?: throw error
                    return@repeat
                }
                throw error
            }
            if (childId == null) {
                udp.remove(externalId, binding)
                if (attempt == 0) {
                    carrier = awaitReplacementAfterFailure(carrier.transport) ?: return null
                    return@repeat
                }
                return null
            }
            binding.childId.set(childId)
            if (binding.closed.get()) {
                udp.remove(externalId, binding)
                runCatching { carrier.transport.closeUdp(childId) }
                return null
            }
            return externalId
        }
        return null
    }

    override fun sendUdp(
        streamId: UInt,
        endpoint: Endpoint,
        data: ByteArray,
    ): Boolean {
        val binding = udp[streamId] ?: return false
        val childId = binding.childId.get() ?: return false
        // An exception from the carrier counts as a failed send. Either way, the stream is torn
        // down on its first failed datagram and its handler gets onClosed.
        val sent = runCatching { binding.transport.sendUdp(childId, endpoint, data) }.getOrDefault(false)
        if (!sent) {
            closeUdpBinding(streamId, binding, "carrier UDP send failed", closeChild = true, notifyHandler = true)
        }
        return sent
    }

    override fun closeUdp(streamId: UInt) {
        val binding = udp[streamId] ?: return
        closeUdpBinding(streamId, binding, reason = null, closeChild = true, notifyHandler = false)
    }

    fun retireUdpBindings(transport: TunnelTransport, reason: String = "carrier switched") {
        udp.entries.toList().forEach { (externalId, binding) ->
            if (binding.transport === transport) closeUdpBinding(externalId, binding, reason, closeChild = true, notifyHandler = true)
        }
    }

    private fun closeUdpBinding(
        externalId: UInt,
        binding: UdpBinding,
        reason: String?,
        closeChild: Boolean,
        notifyHandler: Boolean,
    ) {
        if (!binding.closed.compareAndSet(false, true)) return
        udp.remove(externalId, binding)
        if (closeChild) binding.childId.get()?.let { runCatching { binding.transport.closeUdp(it) } }
        if (notifyHandler) runCatching { binding.handler.onClosed(reason) }
    }

    /**
     * Waiters wake, see the closed flag and return null. Open streams are then closed through
     * closeTcp/closeUdp, which skip handler notification. The carrier itself is only cleared from
     * the slot, not closed.
     */
    override fun close() {
        if (closed.compareAndSet(false, true)) {
            active.set(null)
            synchronized(activeSignal) { activeSignal.notifyAll() }
            tcp.keys.toList().forEach { closeTcp(it) }
            udp.keys.toList().forEach { closeUdp(it) }
        }
    }

    /**
     * Cases: if the failed carrier is still active and connected, the failure is treated as a
     * stream error and null disables the retry. If a different carrier is already active, it is
     * returned at once. Otherwise this waits up to REPLACEMENT_CARRIER_WAIT_MS. It returns the
     * first carrier that is not the failed one, or null if the failed carrier reconnects, the slot
     * closes, time runs out or the thread is interrupted.
     */
    private fun awaitReplacementAfterFailure(failedTransport: TunnelTransport): ActiveTransport? {
        val current = active.get()
        if (current?.transport === failedTransport && failedTransport.isConnected()) return null
        if (current != null && current.transport !== failedTransport) return current
        if (closed.get()) return null
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(REPLACEMENT_CARRIER_WAIT_MS)
        synchronized(activeSignal) {
            while (!closed.get()) {
                val candidate = active.get()
                if (candidate != null) {
                    if (candidate.transport !== failedTransport) return candidate
                    if (failedTransport.isConnected()) return null
                }
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) return null
                // toMillis truncates, and wait(0) would wait with no timeout. For example, 500_000
                // ns left becomes 0 ms, which is raised to 1.
                val timeout = TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L)
                try {
                    activeSignal.wait(timeout)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so the caller can still observe the interruption
                    // after receiving null.
                    Thread.currentThread().interrupt()
                    return null
                }
            }
        }
        return null
    }

    /**
     * Fast path without the lock. The loop rechecks after every wake-up because notifyAll also
     * comes from close and wait can return spuriously.
     */
    private fun awaitActive(): ActiveTransport? {
        val immediate = active.get()
        if (immediate != null) return immediate
        if (closed.get()) return null
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(INITIAL_CARRIER_WAIT_MS)
        synchronized(activeSignal) {
            while (!closed.get()) {
                active.get()?.let { return it }
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) return null
                val timeout = TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L)
                try {
                    activeSignal.wait(timeout)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                }
            }
        }
        return null
    }

    /**
     * getAndIncrement wraps Int.MAX_VALUE to Int.MIN_VALUE. For example, a caller that draws
     * Int.MIN_VALUE rejects it, and compareAndSet(Int.MIN_VALUE + 1, 1) resets the counter so the
     * next id is 1. If another thread already moved the counter, the loop just draws again.
     */
    private fun nextExternalId(): UInt {
        while (true) {
            val next = sequence.getAndIncrement()
            if (next > 0) return next.toUInt()
            sequence.compareAndSet(next + 1, 1)
        }
    }

    /**
     * childId stays null until the carrier's open returns. closed is the single flag shared by the
     * carrier callback, closeTcp, retirement and the open path.
     */
    private data class TcpBinding(
        val transport: TunnelTransport,
        val handler: TcpStreamHandler,
        val childId: AtomicReference<UInt?> = AtomicReference(null),
        val closed: AtomicBoolean = AtomicBoolean(false),
    )

    /**
     * UDP counterpart of TcpBinding with the same childId and closed rules.
     */
    private data class UdpBinding(
        val transport: TunnelTransport,
        val handler: UdpStreamHandler,
        val childId: AtomicReference<UInt?> = AtomicReference(null),
        val closed: AtomicBoolean = AtomicBoolean(false),
    )
}
