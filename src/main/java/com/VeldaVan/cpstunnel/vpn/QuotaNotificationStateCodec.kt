/*
 * Saves which quota thresholds were already notified for one period as a versioned string and
 * restores them, keeping only known thresholds.
 */
package com.VeldaVan.cpstunnel.vpn

object QuotaNotificationStateCodec {
    private const val VERSION = "v1"

    // Stored as "<version>|<period>|<comma-separated sorted thresholds>".
    fun encode(period: String, thresholds: Set<Int>): String {
        val values = thresholds.filter { it in QuotaThresholdPolicy.THRESHOLDS }.sorted()
        return "$VERSION|$period|${values.joinToString(",")}"
    }

    fun decode(raw: String?, period: String): Set<Int> {
        val parts = raw?.split('|', limit = 3) ?: return emptySet()
        // A record with another version or period decodes to empty, so a new period starts with
        // nothing notified.
        if (parts.size != 3 || parts[0] != VERSION || parts[1] != period) return emptySet()
        if (parts[2].isBlank()) return emptySet()
        return parts[2]
            .split(',')
            .mapNotNull(String::toIntOrNull)
            .filter { it in QuotaThresholdPolicy.THRESHOLDS }
            .toSet()
    }
}
