/*
 * Holds tunnel packet and byte counters per direction, parses them from a raw stats array and
 * formats byte sizes with Russian units.
 */
package com.VeldaVan.cpstunnel.vpn

import java.util.Locale

data class TunnelTraffic(
    val txPackets: Long,
    val txBytes: Long,
    val rxPackets: Long,
    val rxBytes: Long,
) {
    companion object {
        val ZERO: TunnelTraffic = TunnelTraffic(0, 0, 0, 0)

        fun fromHevStats(stats: LongArray?): TunnelTraffic {
            // A short array or any negative count among the first four gives ZERO, never partial
            // values.
            if (stats == null || stats.size < 4 || stats.take(4).any { it < 0L }) return ZERO
            return TunnelTraffic(stats[0], stats[1], stats[2], stats[3])
        }

        fun formatBytes(bytes: Long): String {
            val value = bytes.coerceAtLeast(0L)
            if (value < 1024L) return "$value Б"
            val units = arrayOf("КБ", "МБ", "ГБ", "ТБ")
            var scaled = value.toDouble()
            var unitIndex = -1
            // Example: 1572864 bytes scales to 1536 then 1.5, printed as 1,5 МБ.
            do {
                scaled /= 1024.0
                unitIndex++
            } while (scaled >= 1024.0 && unitIndex < units.lastIndex)
            return String.format(Locale.forLanguageTag("ru-RU"), "%.1f %s", scaled, units[unitIndex])
        }
    }
}
