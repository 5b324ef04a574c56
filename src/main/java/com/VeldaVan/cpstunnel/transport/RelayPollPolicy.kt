package com.VeldaVan.cpstunnel.transport

internal class RelayPollPolicy(
    private val minimumMillis: Long = 25L,
    private val maximumMillis: Long = 50L
) {
    /**
     * With the defaults, successive empty polls wait 25, 50, 50 ms until traffic resets the delay.
     */
    private var nextMillis = minimumMillis

    // Returns the current delay and doubles the next one, capped at the maximum.
    fun onEmpty(): Long =
        nextMillis.also {
            nextMillis = minOf(maximumMillis, it * 2L)
        }

    fun onTraffic() {
        nextMillis = minimumMillis
    }
}
