package com.VeldaVan.cpstunnel.transport

/**
 * All state changes happen inside the synchronized record methods, so emitIfDue always runs under
 * that lock.
 */
internal class RelayTransportMetrics(
    private val emitIntervalNanos: Long = 5_000_000_000L,
    private val clockNanos: () -> Long = System::nanoTime
) {
    /**
     * The first window starts at construction; by default a summary is built on the first record
     * call at least 5 s later.
     */
    private var windowStartedNanos = clockNanos()
    private var pushBatches = 0L
    private var pushFrames = 0L
    private var pushBytes = 0L
    private var pushRttMillis = 0L
    private var maxQueue = 0
    private var pollCalls = 0L
    private var pollFrames = 0L
    private var pollBytes = 0L
    private var pollRttMillis = 0L

    /**
     * Returns the summary text once per elapsed window, otherwise null.
     */
    @Synchronized
    fun recordPush(
        frames: Int,
        bytes: Int,
        rttMillis: Long,
        queueDepth: Int
    ): String? {
        pushBatches += 1
        // Negative inputs count as zero, so a bad value cannot lower a total.
        pushFrames += frames.coerceAtLeast(0).toLong()
        pushBytes += bytes.coerceAtLeast(0).toLong()
        pushRttMillis += rttMillis.coerceAtLeast(0)
        // maxQueue is the peak depth seen in the window, not a sum.
        if (queueDepth > maxQueue) maxQueue = queueDepth
        return emitIfDue()
    }

    @Synchronized
    fun recordPoll(
        rttMillis: Long,
        deliveredFrames: Int,
        deliveredBytes: Int
    ): String? {
        pollCalls += 1
        pollFrames += deliveredFrames.coerceAtLeast(0).toLong()
        pollBytes += deliveredBytes.coerceAtLeast(0).toLong()
        pollRttMillis += rttMillis.coerceAtLeast(0)
        return emitIfDue()
    }

    // Builds a summary once the interval has elapsed and starts a new window.
    private fun emitIfDue(): String? {
        val now = clockNanos()
        // Comparing a difference of nanoTime values stays correct even if the counter wraps.
        if (now - windowStartedNanos < emitIntervalNanos) return null

        val message = buildString {
            append("Relay metrics: ")
            append("pushBatches=").append(pushBatches)
            append(" pushFrames=").append(pushFrames)
            append(" pushBytes=").append(pushBytes)
            // Integer average: 3 batches totalling 100 ms report 33.
            append(" pushAvgRttMs=")
                .append(if (pushBatches == 0L) 0L else pushRttMillis / pushBatches)
            append(" maxQueue=").append(maxQueue)
            append(" pollCalls=").append(pollCalls)
            append(" pollFrames=").append(pollFrames)
            append(" pollBytes=").append(pollBytes)
            append(" pollAvgRttMs=")
                .append(if (pollCalls == 0L) 0L else pollRttMillis / pollCalls)
        }

        // The window restarts at now, so idle time before this call is not carried into the next
        // window.
        windowStartedNanos = now
        pushBatches = 0L
        pushFrames = 0L
        pushBytes = 0L
        pushRttMillis = 0L
        maxQueue = 0
        pollCalls = 0L
        pollFrames = 0L
        pollBytes = 0L
        pollRttMillis = 0L
        return message
    }
}
