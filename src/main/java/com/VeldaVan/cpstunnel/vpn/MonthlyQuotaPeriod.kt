/*
 * Builds the UTC year-month label from a clock reading, clamping negative readings to the epoch.
 * An exhausted quota blocks connecting only while its period equals that label.
 */
package com.VeldaVan.cpstunnel.vpn

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

object MonthlyQuotaPeriod {
    fun currentUtc(nowMillis: Long): String {
        val date = Instant.ofEpochMilli(nowMillis.coerceAtLeast(0)).atZone(ZoneOffset.UTC)
        return String.format(Locale.ROOT, "%04d-%02d", date.year, date.monthValue)
    }

    fun blocksConnect(period: String, exhausted: Boolean, nowMillis: Long): Boolean =
        exhausted && period == currentUtc(nowMillis)
}
