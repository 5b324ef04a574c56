/*
 * Decides when an update prompt shows and how long a snooze lasts.
 */
package com.VeldaVan.cpstunnel.updates

object ClientUpdatePromptPolicy {
    const val CONNECT_FRESH_MS = 2 * 60 * 1000L
    const val PERIODIC_CHECK_MS = 60 * 60 * 1000L
    const val ONE_HOUR_MS = 60 * 60 * 1000L

    /**
     * A negative snooze time counts as zero, so it never blocks a newer release.
     */
    fun shouldPrompt(
        currentVersionCode: Long,
        releaseVersionCode: Long,
        nowMillis: Long,
        snoozeUntilMillis: Long,
    ): Boolean = releaseVersionCode > currentVersionCode &&
            nowMillis >= snoozeUntilMillis.coerceAtLeast(0L)

    fun oneHourFrom(nowMillis: Long): Long = nowMillis.coerceAtLeast(0L) + ONE_HOUR_MS
}
