/*
 * Wraps one opened transport with callbacks for its egress node, health and cleanup, so candidates
 * can be probed and discarded. A shared closed flag limits close to a single run and makes
 * isHealthy false afterwards.
 */
package com.VeldaVan.cpstunnel.vpn

import com.VeldaVan.cpstunnel.transport.TunnelTransport
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One open carrier candidate. Closing it closes the transport and then [closeResources], exactly
 * once.
 */
internal class CarrierCandidate(
    val target: RouteTarget,
    val transport: TunnelTransport,
    val label: String,
    private val actualEgressNode: () -> String,
    private val health: () -> Boolean,
    private val closeResources: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    /**
     * A blank reported node falls back to the node id of the target the candidate was opened for.
     */
    fun actualEgressNodeId(): String = actualEgressNode().ifBlank { target.nodeId }

    /**
     * A health callback that throws counts as unhealthy.
     */
    fun isHealthy(): Boolean = !closed.get() && runCatching { health() }.getOrDefault(false)

    override fun close() {
        // compareAndSet lets only the first of several concurrent callers run the cleanup. Each
        // step is wrapped in runCatching, so a failing transport close still runs closeResources.
        if (closed.compareAndSet(false, true)) {
            runCatching { transport.close() }
            runCatching { closeResources() }
        }
    }
}
