/*
 * Debounces access-mode readings into a stable mode. A new mode must stay the candidate for
 * confirmMillis before it is adopted, but a drop from OPEN_INTERNET to WHITELIST_ONLY is adopted
 * at once. Any non-definite reading clears all state.
 */
package com.VeldaVan.cpstunnel.network

class NetworkStabilityTracker(confirmMillis: Long) {
    @Volatile
    private var confirmMillis: Long = confirmMillis.coerceAtLeast(1L)

    @Volatile
    var stableMode: MobileAccessMode? = null
        private set

    private var candidate: MobileAccessMode? = null
    private var candidateSinceMillis = 0L

    data class Change(
        val previous: MobileAccessMode?,
        val current: MobileAccessMode,
    )

    @Synchronized
    fun observe(mode: MobileAccessMode, nowMillis: Long): Change? {
        /**
         * The stable mode is lost as well, so the next definite mode must be confirmed from
         * scratch.
         */
        if (mode != MobileAccessMode.OPEN_INTERNET && mode != MobileAccessMode.WHITELIST_ONLY) {
            stableMode = null
            candidate = null
            candidateSinceMillis = 0L
            return null
        }
        if (mode == stableMode) {
            candidate = null
            candidateSinceMillis = 0L
            return null
        }
        // A drop from open internet to whitelist-only is accepted at once, without waiting for confirmation.
        if (stableMode == MobileAccessMode.OPEN_INTERNET && mode == MobileAccessMode.WHITELIST_ONLY) {
            val previous = stableMode
            stableMode = mode
            candidate = null
            candidateSinceMillis = 0L
            return Change(previous, mode)
        }

        /**
         * The first sighting of a mode, or a switch between candidates, restarts the timer.
         */
        if (candidate != mode) {
            candidate = mode
            candidateSinceMillis = nowMillis
            return null
        }
        /**
         * With confirmMillis 120_000 and a candidate first seen at 10_000, a reading at 100_000
         * waits, while one at 130_000 makes the mode stable.
         */
        if (nowMillis - candidateSinceMillis < confirmMillis) return null

        val previous = stableMode
        stableMode = mode
        candidate = null
        candidateSinceMillis = 0L
        return Change(previous, mode)
    }

    @Synchronized
    fun seedConfirmed(mode: MobileAccessMode?) {
        if (mode == MobileAccessMode.OPEN_INTERNET || mode == MobileAccessMode.WHITELIST_ONLY) {
            stableMode = mode
            candidate = null
            candidateSinceMillis = 0L
        }
    }

    @Synchronized
    fun reconfigure(confirmMillis: Long) {
        this.confirmMillis = confirmMillis.coerceAtLeast(1L)
        resetLocked()
    }

    @Synchronized
    fun reset() {
        resetLocked()
    }

    private fun resetLocked() {
        stableMode = null
        candidate = null
        candidateSinceMillis = 0L
    }
}
