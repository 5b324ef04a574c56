package com.VeldaVan.cpstunnel.transport

import com.VeldaVan.cpstunnel.config.ConnectionMode

/**
 * Decides when AUTO mode leaves DIRECT for RELAY and when to probe back; all times are
 * caller-supplied milliseconds.
 */
internal class RouteSwitchPolicy(
    private val failureThreshold: Int = 3,
    private val failureWindowMillis: Long = 4_500L,
    private val initialDirectRetryMillis: Long = 12_000L,
    private val maxDirectRetryMillis: Long = 60_000L,
    private val directProbeSuccessThreshold: Int = 2
) {
    private var firstDirectFailureAt: Long? = null
    private var consecutiveDirectFailures = 0
    private var relaySince: Long? = null
    private var currentDirectRetryMillis = initialDirectRetryMillis
    private var consecutiveDirectProbeSuccesses = 0

    @Synchronized
    fun observeFailure(
        carrier: CarrierId,
        mode: ConnectionMode,
        now: Long
    ): RouteAction {
        // Only direct failures in AUTO mode count toward a switch.
        if (mode != ConnectionMode.AUTO || carrier != CarrierId.DIRECT) {
            return RouteAction.NONE
        }

        // Failures only count as consecutive within the failure window.
        val start = firstDirectFailureAt
        // The window runs from the first failure: with defaults, failures at 0, 2000 and 4000 ms
        // switch, but one at 5000 ms restarts the count at 1.
        if (start == null || now - start > failureWindowMillis) {
            firstDirectFailureAt = now
            consecutiveDirectFailures = 1
        } else {
            consecutiveDirectFailures += 1
        }

        if (consecutiveDirectFailures < failureThreshold) {
            return RouteAction.NONE
        }

        relaySince = now
        firstDirectFailureAt = null
        consecutiveDirectFailures = 0
        consecutiveDirectProbeSuccesses = 0
        return RouteAction.SWITCH_RELAY
    }

    @Synchronized
    fun observeSuccess(carrier: CarrierId) {
        if (carrier != CarrierId.DIRECT) return
        firstDirectFailureAt = null
        consecutiveDirectFailures = 0
        consecutiveDirectProbeSuccesses = 0
        // A working direct route also resets the probe backoff to its initial wait.
        currentDirectRetryMillis = initialDirectRetryMillis
    }

    @Synchronized
    fun enterRelay(now: Long) {
        relaySince = now
        consecutiveDirectProbeSuccesses = 0
        currentDirectRetryMillis = initialDirectRetryMillis
    }

    @Synchronized
    fun recoveryAction(
        mode: ConnectionMode,
        current: CarrierId,
        now: Long
    ): RouteAction {
        if (mode != ConnectionMode.AUTO || current != CarrierId.RELAY) {
            return RouteAction.NONE
        }

        // If relay was entered without enterRelay or a switch, the wait starts from this call.
        val startedAt = relaySince ?: now.also { relaySince = it }
        return if (now - startedAt >= currentDirectRetryMillis) {
            RouteAction.PROBE_DIRECT
        } else {
            RouteAction.NONE
        }
    }

    @Synchronized
    fun confirmDirect(success: Boolean, now: Long): RouteAction {
        if (success) {
            consecutiveDirectProbeSuccesses += 1
            // By default two successful probes in a row are needed; a failed probe resets the
            // count.
            if (consecutiveDirectProbeSuccesses < directProbeSuccessThreshold) {
                return RouteAction.NONE
            }
            relaySince = null
            firstDirectFailureAt = null
            consecutiveDirectFailures = 0
            consecutiveDirectProbeSuccesses = 0
            currentDirectRetryMillis = initialDirectRetryMillis
            return RouteAction.SWITCH_DIRECT
        }

        // A failed probe doubles the wait before the next one, up to the maximum.
        consecutiveDirectProbeSuccesses = 0
        // The next wait is measured from this failed probe.
        relaySince = now
        // With defaults the wait goes 12, 24, 48, then stays at 60 s.
        currentDirectRetryMillis = (currentDirectRetryMillis * 2)
            .coerceAtMost(maxDirectRetryMillis)
        return RouteAction.NONE
    }
}
