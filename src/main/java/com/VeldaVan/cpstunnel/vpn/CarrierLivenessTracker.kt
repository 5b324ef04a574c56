package com.VeldaVan.cpstunnel.vpn

/**
 * Pure accounting for active carrier probes. It deliberately does not perform
 * network I/O: the caller supplies the actual probe result.
 */
internal class CarrierLivenessTracker(
    private val intervalMillis: Long,
    private val failuresBeforeDrop: Int,
) {
    private var lastProbeAtMillis = 0L
    private var consecutiveFailures = 0

    init {
        require(intervalMillis > 0L)
        require(failuresBeforeDrop >= 1)
    }

    /**
     * A zero lastProbeAtMillis means "never probed", so the first call always probes, as does the
     * first call after reset().
     */
    fun shouldProbe(nowMillis: Long): Boolean =
        lastProbeAtMillis == 0L || nowMillis - lastProbeAtMillis >= intervalMillis

    /**
     * Returns true once failures in a row reach failuresBeforeDrop (with 3, the third straight
     * failure). Any success clears the count.
     */
    fun recordProbe(nowMillis: Long, success: Boolean): Boolean {
        lastProbeAtMillis = nowMillis
        if (success) {
            consecutiveFailures = 0
            return false
        }
        consecutiveFailures++
        return consecutiveFailures >= failuresBeforeDrop
    }

    fun reset() {
        lastProbeAtMillis = 0L
        consecutiveFailures = 0
    }
}
