/*
 * Limits the network confirmation delay to 30, 60, 90 or 120 seconds and gives its Russian label.
 */
package com.VeldaVan.cpstunnel.config

import kotlin.math.abs

object NetworkConfirmSetting {
    const val DEFAULT_SECONDS = 30

    val ALLOWED_SECONDS = listOf(30, 60, 90, 120)

    fun normalizeSeconds(value: Int): Int {
        // The value is clamped to 30..120, then the nearest allowed value is picked. On a tie the
        // smaller value wins because minByOrNull keeps the first minimum, e.g. 45 gives 30, 100
        // gives 90 and 500 gives 120.
        val clamped = value.coerceIn(ALLOWED_SECONDS.first(), ALLOWED_SECONDS.last())
        return ALLOWED_SECONDS.minByOrNull { abs(it - clamped) } ?: DEFAULT_SECONDS
    }

    fun label(seconds: Int): String = when (normalizeSeconds(seconds)) {
        30 -> "30 сек"
        60 -> "1 мин"
        90 -> "1 мин 30 сек"
        120 -> "2 мин"
        else -> "1 мин"
    }
}
